/*
 * Logs a user in through UserDAL and turns the reply into one User per group. The reply is split
 * on '^'. The first segment carries the nickname and the first group, and the other segments carry
 * further groups. Every User gets the given login name and the first segment's nickname.
 */
package com.bridalin.aecg.sampler.bll;

import android.content.Context;

import com.bridalin.aecg.sampler.dal.UserDAL;
import com.bridalin.aecg.sampler.model.User;

import java.util.ArrayList;
import java.util.List;

public class UserBLL {

	private UserDAL userDAL;

    public UserBLL(Context context) {
    	
        userDAL = new UserDAL(context);
    }
    
    /**
     * 用户登录	
     * @param loginName  登录用户名
     * @param pwd 密码
     * @return
     * @throws Exception
     */
    
    public List<User> login(String loginName, String pwd) throws Exception {
    	
		List<User> list = new ArrayList<User>(); 
		
		String loginServiceRes = userDAL.login(loginName, pwd);
		
		// Example: x,u|nick|G1,Ward1^G2,Ward2^G3,Ward3,a,b yields users G1/Ward1, G2/Ward2 and
		// G3/Ward3, all with nickname nick.
		String[] loginServiceResArray = loginServiceRes.split("\\^");
		 
		String nickname = "" ;
		
		 // A segment that fails to parse is printed and skipped. If that is the first segment,
		 // nickname stays empty for every later user.
		 for(int i=0 ; i<loginServiceResArray.length; i++)
		 {
			 
			 try {
				 
				 String lgroupName ="";
				 if(i==0)
				 {
					 String[] loginServiceResArray0 = loginServiceResArray[0].split(",");
					 // 第二段为 user_name|nickname|group_id
					 String[] loginServiceResArray01 = loginServiceResArray0[1].split("\\|");
					 User user = new User() ;
					 
					 user.username = loginName;
					 nickname =loginServiceResArray01[1];
					 user.nickname = nickname ;
					 user.groupNumber = loginServiceResArray01[2] ;
					 lgroupName = loginServiceResArray0[2] ;
					 user.groupName = lgroupName;
					 
					 list.add(user);
				 }
				 else if(i==loginServiceResArray.length-1)
				 {
					 // The last segment needs at least four comma-separated fields, so a last
					 // segment like G2,Ward2 is skipped.
					 String[] loginServiceResArrayLast = loginServiceResArray[loginServiceResArray.length-1].split(",");
					 String[] loginServiceResArrayLast0 = loginServiceResArrayLast[3].split("#");
					 User user = new User() ;
					 
					 user.username = loginName;
					 user.nickname = nickname ;
					 user.groupNumber = loginServiceResArrayLast[0] ;
					 lgroupName = loginServiceResArrayLast[1] ;
					 user.groupName = lgroupName ;
					 list.add(user);
				 }
				 else
				 {
				     String[] loginServiceResArray2 = loginServiceResArray[i].split(",");
				     User user = new User() ;
					 
					 user.username = loginName;
					 user.nickname = nickname ;
					 user.groupNumber = loginServiceResArray2[0] ;
					 lgroupName = loginServiceResArray2[1] ;
					 user.groupName = lgroupName ;
					 list.add(user);
				 }
				 
			 } catch (Exception e) {
		            e.printStackTrace();
		     }
			 
		 }
		 
    	return list;
    	
    }
}
