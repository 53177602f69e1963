/*
 * Background task base that runs the subclass's computeResult with a bounded retry and turns
 * failures into dialogs. call retries up to getRetryCount extra times unless shouldSkipRetry marks
 * the exception as one a retry cannot help, then rethrows the last failure for the RoboAsyncTask
 * base to report through onException. onException maps network and login exceptions to fixed texts
 * and shows them through showErrorDialog or the network-settings dialog kept in the dialog field.
 * Subclasses tune this by overriding getRetryCount, shouldShowError, getDialogTitlePrefix and
 * getDismissCallback.
 */
package com.pelverix.base;

import android.accounts.AccountsException;
import android.accounts.OperationCanceledException;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.core.sdk.core.LogUtil;
import com.core.sdk.dialog.ProxyOnDismissListener;
import com.core.sdk.ui.dialog.LightAlertDialog;
import com.core.sdk.ui.dialog.LightNetWorkSetDialog;
import com.core.sdk.utils.ExceptionUtil;
import com.core.sdk.utils.NetworkUtil;
import com.pelverix.exception.GoldCoinTooLittleException;
import com.pelverix.exception.NetworkInvalableException;
import com.pelverix.exception.UserNeverLoginedException;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.ProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

import roboguice.util.RoboAsyncTask;

public abstract class BaseRoboAsyncTask<ResultT> extends RoboAsyncTask<ResultT>
{

    protected final String tag = this.getClass().getSimpleName();

    public BaseRoboAsyncTask( Context context )
    {
        super( context );
    }

    public BaseRoboAsyncTask( Context context, Handler handler )
    {
        super( context, handler );
    }

    public BaseRoboAsyncTask( Context context, Executor executor )
    {
        super( context, executor );
    }

    public BaseRoboAsyncTask( Context context, Handler handler, Executor executor )
    {
        super( context, handler, executor );
    }

    /**
     * Spans built from oneMinuteMillis = 60000: half hour 1800000, hour 3600000, four hours
     * 14400000, day 86400000; the long operand keeps the larger products in long arithmetic.
     */
    public static final long oneMinuteMillis   = 1000 * 60;
    public static final long halfHourMillis    = 30 * oneMinuteMillis;
    public static final long oneHourMillis     = 60 * oneMinuteMillis;
    public static final long fourHoursMillis   = 4 * 60 * oneMinuteMillis;
    public static final long oneDayMillis      = 24 * 60 * oneMinuteMillis;

	/**
	 * call may invoke this more than once, so it must tolerate being repeated after a partial
	 * failure.
	 */
	protected abstract ResultT computeResult() throws Exception;

    /**
     * True for not-logged-in, cancelled, account and too-few-gold-coin exceptions; call rethrows
     * these at once or stops retrying on them, and every other exception is retried.
     */
    public static boolean shouldSkipRetry(Exception e){
        boolean result=false;
        if(e instanceof UserNeverLoginedException
                ||e instanceof OperationCanceledException
                ||e instanceof AccountsException){
            result=true;
        }

        /*金币不足，不重试*/
        if(e instanceof GoldCoinTooLittleException){
            result=true;
        }

        return result;
    }

    /**
     * With the default getRetryCount of 1 there are at most two attempts: a SocketTimeoutException
     * followed by a success returns the second result, while two failures throw the second
     * exception.
     */
    @Override
    public final ResultT call() throws Exception {

        ResultT result = null;
        Exception lastException = null;

        try {
            result = computeResult();
        } catch (final Exception e) {
            lastException = e;
        }

        if (lastException != null)
        {
            boolean skipRetry=shouldSkipRetry(lastException);

            if(skipRetry){
                throw lastException;
            }

            // One or more retries?
            for (int i = 1; i <= getRetryCount(); i++)
            {

                // A failed attempt leaves result unchanged, and lastException is cleared only when
                // an attempt completes, so the checks below see the newest outcome.
                try
                {
                    result = computeResult();
                    lastException = null;
                }
                catch (final Exception e)
                {
                    lastException = e;
                }
                //was the retry successful?
                if( null == lastException){
                    break;
                }
                // A retry can fail with a different exception than the first attempt, so the skip
                // check is repeated here.
                boolean doBreak=shouldSkipRetry(lastException);
                //is this an exception that should not be retried?
                if( doBreak ){
                    break;
                }
            }
        }

        //did the retry succeed?
        if (lastException != null)
        {
            throw lastException;

        } else {

            return result;
        }
    }

    /**
     * Extra attempts after the first; 0 or less disables retries because the loop body never runs.
     */
    protected int getRetryCount(){
        return 1;
    }


    /**
     * At most one network-settings dialog is held here; showNetworkSettingDialog dismisses the
     * previous one before replacing it.
     */
    AlertDialog dialog = null;

    private Bundle extras = null;
	protected AlertDialog showNetworkSettingDialog(String title,String msg)
	{
		if (dialog != null) {
			dismissDialog();
		}
		dialog = LightNetWorkSetDialog.create(this.context, title, msg);
		dialog.show();

		return dialog;
	}

	/**
	 * Nulling the field makes repeated calls harmless and lets the next show create a fresh
	 * dialog.
	 */
	protected void dismissDialog()
	{
		if (dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
	}

    /**
     * Maps an exception to a short text without showing anything. Checks run top to bottom and the
     * first instanceof match wins, so a new subclass case must go above its supertype.
     * SSLException yields null; unmatched types fall back to getExceptionMessage.
     */
    public static String getErrorMessage(Exception e)
    {
        String message = null;

        if (e instanceof HttpHostConnectException)
        {
            message = "网络不稳定";
        }
        else if (e instanceof ConnectTimeoutException)
        {
            message = "网络超时";
        }
        else if (e instanceof SocketTimeoutException)
        {
            message = "服务器处理超时";
        }
        else if (e instanceof UnknownHostException)
        {
            message = "网络不稳定,请重试[103]";
        }
        else if (e instanceof SSLException)
        {
            // SSL errors yield no message
        }
        else if (e instanceof ProtocolException)
        {
            message = "网络不稳定,请重试[101]";
        }
        else if (e instanceof NoHttpResponseException)
        {
            message = "网络不稳定,请重试[102]";
        }
        else if (e instanceof UserNeverLoginedException)
        {
            message = "用户未登录";
        }
        else
        {
        	message=getExceptionMessage(e);
        }
        return message;
    }

	/**
	 * When shouldShowError is false the exception is only logged. NetworkInvalableException is
	 * shown first with its own message; for any other type a lost connection takes priority and
	 * offers the settings dialog. Only then do the type checks apply: socket timeouts and SSL
	 * errors show nothing, and a not-logged-in exception shows only a non-blank message.
	 */
	@Override
	protected void onException(Exception e) throws RuntimeException
	{
        if( !shouldShowError() )
        {
            LogUtil.e(tag, "Exception:", e);
            return;
        }

		String message = null;
		if (e instanceof NetworkInvalableException)
		{
			message = e.getMessage();
			if( message == null || message.trim().length() == 0 )
			{
				message = ExceptionUtil.getStackTrace(e);
			}
			showErrorDialog(message);
		}
		else if (!NetworkUtil.isAvailable(getContext()))
		{
			showNetworkSettingDialog("网络已断开", "当前网络不可用!是否现在就设置?");
		}
		else if (e instanceof HttpHostConnectException)
		{
			message = "网络不稳定,请检查网络或稍后重试";
			showErrorDialog(message);
		}
		else if (e instanceof ConnectTimeoutException)
		{
			message = "网络超时";
			showErrorDialog(message);
		}
		else if (e instanceof SocketTimeoutException)
		{
			// socket timeouts are not reported
		}
		else if (e instanceof UnknownHostException)
		{
			message = "网络不稳定,请重试[103]";
			showErrorDialog(message);
		}
		else if (e instanceof SSLException)
		{
			// SSL errors are not reported
		}
		else if (e instanceof ProtocolException)
		{
			message = "网络不稳定,请重试[101]";
			showErrorDialog(message);
		}
		else if (e instanceof NoHttpResponseException)
		{
			message = "网络不稳定,请重试[102]";
			showErrorDialog(message);
		}
		else if (e instanceof UserNeverLoginedException)
		{
			message = e.getMessage();
			if( message == null || message.trim().length() == 0 ){
				return;
			}

			showErrorDialog(message);
		}
		else
		{
			message = getExceptionMessage(e);
			showErrorDialog(message);
		}
	}


	/**
	 * Falls back to the full stack trace when the message is null or whitespace, so the shown text
	 * is not blank.
	 */
	public static String getExceptionMessage(Exception e) {
		String message = e.getMessage();
		if (message == null || message.trim().length() == 0)
		{
			message = ExceptionUtil.getStackTrace(e);
		}
		return message;
	}

    protected boolean shouldShowError()
    {
        return true;
    }

	/**
	 * With a non-empty prefix the text becomes prefix#message, so "Login" and "timeout" give
	 * "Login#timeout". Any dismissal goes through ProxyOnDismissListener with getDismissCallback's
	 * callback.
	 */
	protected void showErrorDialog(String message)
	{
		final AlertDialog dialog = LightAlertDialog.create(getContext());
		dialog.setTitle("提示");

		String prefix = getDialogTitlePrefix();

		if (!TextUtils.isEmpty(prefix))
		{
			message = prefix + "#" + message;
		}
		else
		{
			message = prefix + message;
		}

		dialog.setMessage(message);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE,
				"确定", new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});

		dialog.setOnDismissListener(new ProxyOnDismissListener(getContext(), this.getDismissCallback(), null));

		dialog.show();
	}

	protected String getDialogTitlePrefix()
	{
		return "";
	}

	/**
	 * Null or blank gives ""; otherwise trims and lower-cases, so " AbC " becomes "abc".
	 */
	public String normalize(String string)
	{
		if (string == null || string.trim().length() == 0)
			return "";
		return string.trim().toLowerCase();
	}

	protected ProxyOnDismissListener.DialogCloseCallBack getDismissCallback()
	{
		return null;
	}

    public Bundle getExtras()
    {
        return extras;
    }

    public void setExtras(Bundle extras)
    {
        this.extras = extras;
    }

}
