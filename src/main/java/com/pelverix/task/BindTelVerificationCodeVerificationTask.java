/*
 * Checks a phone-binding verification code with the server on a background task. computeResult
 * calls checkVerificationCode, which sends the code, phone number and intent type to userService
 * and turns the reply's status into true or an exception. On success the reply's extra map is kept
 * in extendInfo, so the caller can read it, along with getIntentType, after the task finishes.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.UserService;
import com.pelverix.model.Result;

import java.util.Map;

public class BindTelVerificationCodeVerificationTask extends BaseRoboAsyncTask<Boolean> {

    @Inject
    UserService userService;

    public String telNumber;
    private String code;
    private int intentType ;

    /**
     * Stays null until a check succeeds, so readers must expect null after a failure.
     */
    public Map<String,String> extendInfo=null;

    public BindTelVerificationCodeVerificationTask(Context context,String telNumber,String code,int intentType){
        super(context);
        this.telNumber=telNumber;
        this.code=code;
        this.intentType=intentType;
    }

    protected Boolean checkVerificationCode() throws Exception{
        Result result=userService.validateDaHanCodeResult(code,telNumber,String.valueOf(intentType));
        // A null result or a blank status counts as a server failure; the server message is
        // appended only when a result exists.
        if(result==null||result.getStatus()==null||result.getStatus().trim().length()==0){
            throw new Exception("服务器返回异常"+(result==null?"":result.getMessage()));
        }
        String status=result.getStatus().trim();
        // Statuses 1 and 4 both count as success. Every other status, unknown ones included, ends
        // in an exception, so this method never returns false.
        if(status.equals("1")||status.equals("4")){
            this.extendInfo=result.getExtendInfo();
            return true;
        }
        if(status.equals("2")){
            throw new Exception("未找到该用户");
        }
        if(status.equals("3")){
            throw new Exception("验证码错误");
        }
        if(status.equals("99")){
            throw new Exception("参数错误");
        }
        throw new Exception("错误代码:"+status+",message="+result.getMessage());
    }

    @Override
    protected Boolean computeResult() throws Exception {
        return checkVerificationCode();
    }


    public int getIntentType() {
        return intentType;
    }

    public Map<String, String> getExtendInfo() {
        return extendInfo;
    }


}
