package com.bridalin.aecg.sampler.model;

public class User {

    public String username;
    public String password;
    /**
     * rankName is stored separately, and nothing here keeps it matching rank.
     */
    public int rank;// 0 visitor, 1 super, 2 admin, 3 doctor, 4 nurse, 5 operator(check machine).
    public String rankName;
    public String nickname;//昵称
    public String groupName;//工作组名
    public String groupNumber;//工作组代码
    public String groupMaster;
    public String groupStudyCount;//工作组审核文件池阈值
}
