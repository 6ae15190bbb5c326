/*
 * Builds a centered loading dialog through static factories, which fill in a default message and a
 * default cancelable flag when the caller leaves them out. The rotating icon and the stored
 * message are applied each time the window gains focus. After a factory has set the content view,
 * setMessage can also change the text directly.
 */
package com.daldador.fbitv.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldador.fbitv.R;

public class MyProgressDialog extends Dialog {

	/**
	 * Holds the dialog made by the latest factory call; onWindowFocusChanged returns early while
	 * this is null.
	 */
	private static MyProgressDialog mMyProgressDialog = null;

	private static String defaultStr = "加载中...";

	private static boolean defaultCancelable = true;

	private String message;

	public MyProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * @param context
	 * @param message
	 * @param isCanceldAble
	 * @return
	 */
	public static MyProgressDialog createProgressDialog(Context context,
			String message, boolean isCanceldAble) {
		if (mMyProgressDialog != null) {
			mMyProgressDialog = null;
		}

		mMyProgressDialog = new MyProgressDialog(context,
				R.style.my_loading_dialog);

		mMyProgressDialog.setContentView(R.layout.progress_dialog_style);

		mMyProgressDialog.setCancelable(isCanceldAble);

		mMyProgressDialog.message = message;
		mMyProgressDialog.setCanceledOnTouchOutside(true);

		// 此处用来设置progressDialog 出现的位置
		mMyProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;

		return mMyProgressDialog;

	}

	public static MyProgressDialog createProgressDialog(Context context,
			boolean isCanceldAble) {
		return createProgressDialog(context, defaultStr, isCanceldAble);
	}

	public static MyProgressDialog createProgressDialog(Context context,
			String message) {
		return createProgressDialog(context, message, defaultCancelable);
	}

	public static MyProgressDialog createProgressDialog(Context context) {
		return createProgressDialog(context, defaultStr, defaultCancelable);
	}

	/**
	 * Sets up the icon and text here rather than at creation, once the window has focus, and does
	 * so again on every focus gain. The animation turns 0 to 3600 degrees around the image centre
	 * over 5 s, which is ten turns (720 degrees a second) per cycle, repeated without end.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (mMyProgressDialog == null) {
			return;
		}
		ImageView imageView = findViewById(R.id.ivProgressDialog);

		/**
		 * 以下代码实现了滚动的效果
		 */
		Animation operatingAnim = new RotateAnimation(0, 3600,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);

		operatingAnim.setDuration(5 * 1000);

		operatingAnim.setInterpolator(new LinearInterpolator());

		operatingAnim.setRepeatCount(Animation.INFINITE);

		imageView.startAnimation(operatingAnim);

		TextView textView = findViewById(R.id.tvProgressDialogMsG);

		textView.setText(message);
	}

	/**
	 * Needs the content view set by a factory. A null or empty message leaves both the field and
	 * the shown text unchanged; returns this so calls can be chained.
	 */
	public MyProgressDialog setMessage(String strMessage) {
		TextView tvMsg = findViewById(R.id.tvProgressDialogMsG);

		if (!TextUtils.isEmpty(strMessage)) {
			message = strMessage;
			tvMsg.setText(strMessage);
		}
		return this;
	}

	/**
	 * 延迟1s后取消
	 */
	public void delayCancel() {
		// Cancels after sleeping one second on a new thread. An interrupt during the sleep prints
		// the stack trace and leaves the dialog open.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(1000);
					MyProgressDialog.this.cancel();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

}
