/*
 * Wraps the account, phone verification, reward, reading progress and payment endpoints behind
 * plain Java calls. Each method fills a parameter map and calls the inherited post or get, which
 * adds the common parameters. It then turns the server's answer into a return value or an
 * exception. Many endpoints answer with a bare text token, such as "success", "1", "0" or an error
 * phrase, which is compared after trimming and ignoring case. Others answer with a Result wrapper,
 * whose status or getReturnJSON decides the outcome. Relative names go through resolveUrl, while
 * the payment calls use fixed absolute URLs.
 */
package com.pelverix.http;

import android.graphics.Bitmap;

import com.core.sdk.core.LogUtil;
import com.core.sdk.utils.GsonUtil;
import com.google.gson.reflect.TypeToken;
import com.pelverix.exception.UserRepeatGetBindTelGoldException;
import com.pelverix.exception.UserRepeatSignException;
import com.pelverix.exception.UserTelRepeatException;
import com.pelverix.exception.YZMErrorException;
import com.pelverix.model.CommonResponseModel;
import com.pelverix.model.Result;
import com.pelverix.model.UpdateProgressParam;
import com.pelverix.model.User;
import com.pelverix.util.StringUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserService extends HttpService {

    /**
     * The TypeToken subclass keeps the full generic type Result<User>, so the response handler can
     * build the User inside the Result. login, validateUser and loginByPhone all share it.
     */
    private final Type userResultType = new TypeToken<Result<User>>() {
    }.getType();

    public Bitmap getCaptchaImage() throws Exception {
        String url = "https://www.bookhub.example/GoodBooks/JpegImage.aspx";
        // The URL is absolute, so it is used as given. Bitmap.class tells the response handler to
        // produce an image, not parsed text.
        return get(url, Bitmap.class);
    }

    public boolean register(String username, String password,
                            String email, String nickname, String yzm)
            throws Exception {
        String regUrl = "https://www.bookhub.example/GoodBooks/CN/RegisterForAjax.aspx";
        Map<String, String> map = new HashMap<String, String>();
        map.put("username", username);
        map.put("password", password);
        map.put("nickname", nickname);
        map.put("email", email);
        map.put("yzm", yzm);
        // The order of the checks matters. "success" returns true. A body starting with "error" is
        // thrown as it is, for example "Error: name taken". The exact reply "yzm error" does not
        // start with "error", so it reaches its own validation-code exception. Any other non-blank
        // text is thrown as the message. A null or blank reply gives the generic busy message.
        String ret = post(regUrl, map, String.class);
        if (ret != null && ret.trim().equalsIgnoreCase("success"))
            return true;
        if (ret != null&&StringUtil.toLowerCase(ret.trim()).startsWith("error"))
            throw new Exception(ret);
        if (ret != null && ret.trim().equalsIgnoreCase("yzm error"))
            throw new YZMErrorException("验证码输入错误，请重新输入!");
        if (ret != null && ret.trim().length() > 0)
            throw new Exception(ret.trim());
        throw new Exception("服务器繁忙，请稍后再试!");
    }

    public User login(String username, String password)
            throws Exception {
        Result<User> resp = null;
        String url = null;
        Exception exception = null;
        Map<String, String> map = new HashMap<String, String>();
        map.put("BookStore_uID", username);
        map.put("BookStore_pWD", password);
        // The map already has clientVersion from getCommonParams, so this line rewrites the same
        // key with the same value.
        map.put("clientVersion",clientVersion);
        url = resolveUrl("ValidateUser");

        try {
            // Any exception from the request is kept and rethrown unchanged further down, so
            // callers see the original failure type.
            resp = post(url, map, userResultType);
        } catch (Exception ex) {
            exception = ex;
        }
        if (exception != null) {
            throw exception;
        }
        // A null Result, as opposed to a thrown error, becomes a login-failed exception, so
        // callers never receive null from this step.
        if (resp == null)
            throw new Exception("登录失败,请检查网络是否畅通及用户名密码是否正确！");
        return resp.getReturnJSON();
    }

    public boolean registerByOpenId(String openID, String nickName, String iconUrl)
            throws Exception {
        String url = resolveUrl("RegisterForOpenID");
        Map<String, String> map = new HashMap<String, String>();
        map.put("username", openID);
        map.put("nickname", nickName);
        map.put("iconurl", iconUrl);
        String ret = post(url, map, String.class);
        // Any non-null reply other than "error" counts as success, including an empty one. Only a
        // null reply or "error" returns false.
        if (ret != null && !"error".equalsIgnoreCase(ret.trim()))
            return true;
        return false;
    }

    public User validateUser(String username, String password) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        map.put("BookStore_uID", username);
        map.put("BookStore_pWD", password);
        // This is the same endpoint as login, but without the clientVersion line or the null
        // check. A null Result ends in a NullPointerException at getReturnJSON.
        Result<User> resp = post(resolveUrl("ValidateUser"), map, userResultType);
        return resp.getReturnJSON();
    }

    /**
     * Logs in with a phone number (or the account id) and either its password or the "userTick" that the SMS code
     * check (validateDaHanCodeResult) handed back; null when the server knows no such pair.
     */
    public User loginByPhone(String tel, String password) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        map.put("tel", tel);
        map.put("password", password);
        Result<User> resp = post(resolveUrl("ValidateUserByTel"), map, userResultType);
        // A null Result becomes a login-failed exception, but a Result whose payload is null is
        // returned as null.
        if (resp == null)
            throw new Exception("登录失败,请检查网络是否畅通及手机号密码是否正确！");
        return resp.getReturnJSON();
    }

    public boolean sendValidCode(String deviceID, String tel)
            throws Exception {
        // tel and deviceID are placed in the query string as given. get also merges the common
        // parameters, which include a deviceID entry of their own.
        String url = resolveUrl("SendValidCode") + "?tel=" + tel + "&deviceID=" + deviceID;
        Type hashMapType = new TypeToken<Result<HashMap<String, String>>>() {
        }.getType();
        Result<HashMap<String, String>> apiResult = get(url, hashMapType);
        // There are three outcomes. A missing result or an empty payload returns false. A payload
        // whose "msg" is not "success" throws. Only "success" returns true.
        if (apiResult == null)
            return false;
        HashMap<String, String> map = apiResult.getReturnJSON();
        if (map == null || (map.size() == 0))
            return false;
        String msg = map.get("msg");
        if (msg == null || !msg.trim().equalsIgnoreCase("success"))
            throw new Exception("验证码发送失败");
        return true;
    }

    public boolean registerByTel(String tel, String pwd, String yzm)
            throws Exception {
        String url = resolveUrl("RegisterByTel");
        Map<String, String> map = new HashMap<>();
        map.put("tel", tel);
        map.put("password", pwd);
        map.put("yzm", yzm);
        String ret = post(url, map, String.class);
        if (ret != null && ret.trim().equalsIgnoreCase("success"))
            return true;
        // Spaces are removed and the text is lowercased before the prefix test, so "Tel Exists"
        // and "telexists" both map to the already-registered error.
        if (ret != null && StringUtil.toLowerCase(ret.trim().replace(" ","")).startsWith("telexists"))
            throw new Exception("该手机已注册");
        if (ret != null && ret.trim().equalsIgnoreCase("yzm error"))
            throw new YZMErrorException("验证码输入错误，请重新获取!");
        if (ret != null && ret.trim().length() > 0)
            throw new Exception(ret.trim());
        throw new Exception("服务器繁忙，请稍后再试!");
    }

    public CommonResponseModel<User> validateDaHanCode(String code,
                                 String phone, int isValid) throws Exception {
        String url = resolveUrl("ValidCodeByDaHan");
        Map<String, String> map = new HashMap<>();
        map.put("code", code);
        map.put("phone", phone);
        map.put("isValid", String.valueOf(isValid));
        String ret = post(url, map, String.class);
        // The reply "0", a blank reply or a null reply all mean the check failed. The null test
        // comes first, so the later trim calls in this method never see null.
        if (ret == null || ret.trim().length() == 0
                || ret.trim().equalsIgnoreCase("0"))
            throw new Exception("验证失败");
        if (ret.trim().equalsIgnoreCase("yzm error"))
            throw new YZMErrorException("验证码输入错误，请重新输入!");
        CommonResponseModel<User> model = new CommonResponseModel<>();
        // Only "1" succeeds, and the model then carries status 1. The model is never returned with
        // any other status, because every other reply throws.
        if (ret.trim().equalsIgnoreCase("1")) {
            model.setStatus(1);
        } else  {
            throw new Exception(ret.trim());
        }
        return model;
    }

    public boolean bindPhone(String userID, String phoneNum) throws Exception {
        // Binding reuses the ChangePwd endpoint with type "Bind" and sends no password fields.
        // Here, "phone exists" and "user exists" fall through to the generic exception with the
        // reply text.
        String url = resolveUrl("ChangePwd");
        Map<String, String> map = new HashMap<>();
        map.put("userID", userID);
        map.put("phone", phoneNum);
        map.put("type","Bind");
        String ret = post(url, map, String.class);
        if (ret == null || ret.trim().length() == 0
                || ret.trim().equalsIgnoreCase("0"))
            throw new Exception("绑定失败");
        if (ret.trim().equalsIgnoreCase("1")) {
            return true;
        } else {
            throw new Exception(ret.trim());
        }
    }

    /**
     * 领取充值赠送金币
     * @param userId 用户id
     * @param productId 商品id（sign 每日签到，share 分享，bind 绑定手机号，ca_ 开头为渠道金币）
     * @param seconds 自1970年起的秒数
     * @param goldNum 赠送的金币数量
     * @param phoneNumber 手机号
     * @throws Exception
     */
    public boolean claimRechargeReward(String userId, String productId, String seconds, String goldNum, String phoneNumber) throws Exception {
        String url = resolveUrl("UserRechargeHistory");
        Map<String, String> map = new HashMap<>();
        map.put("userID", userId);
        map.put("secondsSince1970", seconds);
        map.put("goldNum", goldNum);
        map.put("productID", productId);
        map.put("phone", phoneNumber);
        String ret = post(url, map, String.class);
        // productId is sent to the server unchanged, even when it is null. Only afterwards is it
        // made non-null, trimmed and lowercased, to choose messages. For example, " Sign " becomes
        // "sign".
        productId = productId == null ? "" : productId;
        productId = productId.trim();
        productId = StringUtil.toLowerCase(productId);
        // An empty, null or "0" reply gives a failure message chosen by the kind of product. sign,
        // share, bind and the "ca_" prefix each have their own message, and any other product gets
        // a generic one.
        if (ret == null || ret.trim().length() == 0
                || ret.trim().equalsIgnoreCase("0")) {
            if (productId.equalsIgnoreCase("sign")){
                throw new Exception("签到失败");
            } else if (productId.equalsIgnoreCase("share")) {
                throw new Exception("操作失败");
            } else if (productId.equalsIgnoreCase("bind")) {
                throw new Exception("绑定失败");
            } else if (productId.startsWith("ca_")) {
                throw new Exception("渠道金币领取失败");
            } else {
                throw new Exception("操作失败");
            }
        }
        // The repeat-claim replies are mapped to dedicated exception types only for the matching
        // product. For example, "today signed" for "sign" gives UserRepeatSignException, while the
        // same text for "share" falls through to the generic exception.
        if (productId.equalsIgnoreCase("sign") && ret.trim().equalsIgnoreCase("today signed"))
            throw new UserRepeatSignException("今日已签到");
        if (productId.equalsIgnoreCase("bind") && ret.trim().equalsIgnoreCase("tel is received"))
            throw new UserRepeatGetBindTelGoldException("该用户已领取金币");
        if (productId.startsWith("ca_") && ret.trim().equalsIgnoreCase("user is received"))
            throw new UserRepeatGetBindTelGoldException("该用户已领取金币");
        if (ret.trim().equalsIgnoreCase("1")) {
            return true;
        } else {
            throw new Exception(ret.trim());
        }
    }

    public Result<String> validateDaHanCodeResult(String code,
                                           String tel, String isValid) throws Exception {
        String url = resolveUrl("ValidCodeByDaHan");
        Map<String, String> map = new HashMap<>();
        map.put("code", code);
        map.put("phone", tel);
        map.put("isValid", isValid);
        // This is the same endpoint and parameters as validateDaHanCode, but the parsed
        // Result<String> is returned without interpretation, and isValid is already a string.
        return post(url, map,new TypeToken<Result<String>>(){}.getType());
    }

    public boolean changePassword(
            String userId,String newPassword,String type,String oldPassword,String phone) throws Exception {
        String url = resolveUrl("ChangePwd");
        Map<String, String> map = new HashMap<>();
        map.put("userID", userId);
        map.put("newPwd", newPassword);
        map.put("type",type);
        map.put("oldPwd",oldPassword);
        map.put("phone",phone);
        String ret = post(url, map, String.class);
        // type must not be null. It is compared on the failure path and again at the Bind check
        // that follows, so a null type throws NullPointerException after the request has been
        // sent.
        if (ret == null || ret.trim().length() == 0
                || ret.trim().equalsIgnoreCase("0")) {
            if (type.equalsIgnoreCase("Set")) {
                throw new Exception("找回密码失败");
            } else if (type.equalsIgnoreCase("Bind")) {
                throw new Exception("绑定手机失败");
            } else if (type.equalsIgnoreCase("Register")) {
                throw new Exception("注册失败");
            } else {
                throw new Exception("操作失败");
            }
        }
        // The replies "phone exists" and "user exists" are treated specially only when type is
        // "Bind". For other types, the same text falls through to the generic exception.
        if (type.equalsIgnoreCase("Bind")) {
            if (ret.trim().equalsIgnoreCase("phone exists")) {
                throw new UserTelRepeatException("该手机号已经被使用");
            } else if (ret.trim().equalsIgnoreCase("user exists")) {
                throw new Exception("该用户已经绑定手机");
            }
        }
        if (ret.trim().equalsIgnoreCase("1")) {
            return true;
        } else {
            throw new Exception(ret.trim());
        }
    }

    /**
     * Captures the generic type Result<List<UpdateProgressParam>> for the progress response, the
     * same way userResultType does for users.
     */
    private final Type progressResultType = new TypeToken<Result<List<UpdateProgressParam>>>() {
    }.getType();

    public List<UpdateProgressParam> updateProgress(List<UpdateProgressParam> params, String userId, String lastUpdateDate, String systemType)
            throws Exception {
        String url = resolveUrl("UpdateProgress");
        Map<String, String> map = new HashMap<>();
        map.put("userid", userId);
        map.put("lastUpdateDate", lastUpdateDate);
        map.put("password", systemType);
        map.put("returnBookInfo","1");
        // The caller's progress entries travel as one JSON string in "jsonData". "returnBookInfo"
        // set to "1" is sent with every call.
        map.put("jsonData", GsonUtil.getGson().toJson(params));
        Result<List<UpdateProgressParam>> rs = post(url, map,
                progressResultType);
        // There is no null check here, so a null Result ends in a NullPointerException.
        return rs.getReturnJSON();
    }

    /**
     * 获取订单的充值状态
     */
    public List<Map<String, String>> getRechargeStatus(String orderId)
            throws Exception {
        String url = resolveUrl("GetRechargeStatusByOrderID");
        Map<String, String> map = new HashMap<>();
        map.put("orderIDStr", orderId);
        Result<List<Map<String, String>>> result = post(
                url, map, new TypeToken<Result<List<Map<String, String>>>>() {
                }.getType());
        // A null Result becomes an exception, while a null payload inside a Result is returned as
        // null.
        if (result == null)
            throw new Exception("获取订单状态失败");
        return result.getReturnJSON();
    }

    /**
     * 获取用户购买的历史记录
     */
    @SuppressWarnings("unchecked")
    public List<String> getPurchasedChapters(String userID, String bookID,
                                             String lastChapterid) throws Exception {
        String url = resolveUrl("GetPurchaseChaptersByUserID");

        Map<String, String> map = new HashMap<>();
        map.put("BookStore_uID", userID);
        map.put("bookID", bookID);
        // lastChapterID is passed through as given, including null.
        map.put("lastChapterID", lastChapterid);
        Result<List<String>> result = post(url, map,
                new TypeToken<Result<List<String>>>() {
                }.getType());
        if (result == null)
            throw new Exception("获取失败购买的历史记录失败");
        return result.getReturnJSON();
    }

    /**
     * 修改昵称
     */
    public boolean modifyNickname(String userID, String nickname) throws Exception {
        String url = resolveUrl("ModifyUser");
        Map<String, String> map = new HashMap<>();
        map.put("userID", userID);
        map.put("nickName", nickname);

        String ret = post(url, map, String.class);
        // This follows the same reply convention as bindPhone. Blank, null or "0" throws a fixed
        // message, "1" returns true, and any other text is thrown as the message.
        if (ret == null || ret.trim().length() == 0
                || ret.trim().equalsIgnoreCase("0"))
            throw new Exception("修改用户名失败");
        if (ret.trim().equalsIgnoreCase("1")) {
            return true;
        } else {
            throw new Exception(ret.trim());
        }
    }

    /**
     * The payment endpoints are absolute https URLs. They are passed straight to post, so
     * resolveUrl does not apply, but the common parameters are still merged in.
     */
    private final static String bd_aps_pay_request = "https://bookhub.example/SmsForBaiDu/payRequest.aspx";
    private final static String bd_aps_pay_validate = "https://bookhub.example/SmsForBaiDu/ValidateCodeByBaiDu.aspx";

    public Map<String, String> submitPayOrder(String userId, int payMoney,
                                              int goldNum, String type, String mobile) throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put("userID", userId);
        map.put("payMoney", String.valueOf(payMoney));
        map.put("goldNum", String.valueOf(goldNum));
        map.put("type", type);
        map.put("mobile", mobile);
        Result<String> result = post(bd_aps_pay_request, map,
                new TypeToken<Result<String>>() {
                }.getType());
        if (result == null)
            throw new Exception("订单提交失败[001]");
        // The status is checked in steps, and each failure gets its own numbered code. null gives
        // 001, blank gives 002, "-99" gives 003, "-1" gives 004 with the server message, and
        // anything else except "0" gives 005. The status is trimmed first, so " 0 " passes.
        if (result.getStatus() == null || result.getStatus().trim().length() == 0)
            throw new Exception("订单提交失败[002]");
        String status = result.getStatus().trim();
        if ("-99".equals(status))
            throw new Exception("订单提交失败[003]");
        if ("-1".equals(status))
            throw new Exception("订单提交失败[004],详情:" + result.getMessage());
        if (!"0".equals(status))
            throw new Exception("订单提交失败[005],status=" + status);
        // Even with status "0", the order is accepted only when extendInfo is present and not
        // empty. That map is what the caller receives.
        Map<String, String> info = result.getExtendInfo();
        if (info == null || info.size() == 0)
            throw new Exception("订单提交失败[006]");
        return info;
    }

    public boolean validatePayCode(String orderID, String code)
            throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put("orderID", orderID);
        map.put("code", code);
        Result<String> result = post(bd_aps_pay_validate, map,
                new TypeToken<Result<String>>() {
                }.getType());
        if (result == null)
            throw new Exception("验证码提交失败[001]");
        if (result.getStatus() == null || result.getStatus().trim().length() == 0)
            throw new Exception("验证码提交失败[002]");
        String status = result.getStatus().trim();
        // These are the same status codes as submitPayOrder, without the extendInfo step. The
        // method returns true only for status "0".
        if ("-99".equals(status))
            throw new Exception("验证码提交失败[003]");
        if ("-1".equals(status))
            throw new Exception("验证码提交失败[004],原因:" + result.getMessage());
        if (!"0".equals(status))
            throw new Exception("验证码提交失败[005],status=" + status);
        return true;
    }

    public List<Map<String,String>> getOrderStatus(String orderID) throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put("orderIDStr", orderID);
        String url = "https://bookhub.example/SmsForBaiDu/getOrderStatusForID.aspx";
        // The body is fetched as a raw string and parsed here with Gson, not by the response
        // handler. The raw JSON is logged at error level.
        String json = post(url, map, String.class);
        LogUtil.e(tag, "json=" + json);
        Type type = new TypeToken<Result<List<Map<String, String>>>>() {
        }.getType();
        // Gson returns null for a null input string, so an empty response is reported as failure
        // 001.
        Result<List<Map<String, String>>> result = GsonUtil.getGson().fromJson(json, type);
        if (result == null)
            throw new Exception("订单状态查询失败[001]");
        if (result.getStatus() == null || result.getStatus().trim().length() == 0)
            throw new Exception("订单状态查询失败[002]");
        String status = result.getStatus().trim();
        if ("-99".equals(status))
            throw new Exception("订单状态查询失败[003]");
        // This method has no separate "-1" case. Any status other than "0" or "-99" is reported as
        // 004 together with the status value.
        if (!"0".equals(status))
            throw new Exception("订单状态查询失败[004],status=" + status);
        return result.getReturnJSON();
    }
}
