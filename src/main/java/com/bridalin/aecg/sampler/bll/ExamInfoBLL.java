/*
 * Thin wrapper that builds an ExamInfoDAL from the context and forwards lookups by LIS request
 * number to it, letting its exceptions propagate.
 */
package com.bridalin.aecg.sampler.bll;

import android.content.Context;

import com.bridalin.aecg.sampler.dal.ExamInfoDAL;
import com.bridalin.aecg.sampler.model.ExamInfo;

public class ExamInfoBLL {
        ExamInfoDAL examInfoDAL;

        public ExamInfoBLL(Context context) {
          examInfoDAL =new ExamInfoDAL(context);
        }

        public ExamInfo getExamInfo(String lis_requestedno) throws Exception {
                return  examInfoDAL.getExamInfo(lis_requestedno);
        }

}
