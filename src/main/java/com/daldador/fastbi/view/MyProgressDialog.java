package com.daldador.fastbi.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldador.fastbi.R;

/**
 * Only the most recently created dialog is kept in a static field, and the instance methods act on
 * it rather than on this.
 */
public class MyProgressDialog extends Dialog {
	private static MyProgressDialog mMyProgressDialog;
	private static String defaultStr="加载中...";
	private static boolean defaultBoolean=true;
	private String mMessage;

	public MyProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * 带参数创建和构建Dialog
	 * 
	 * @param context
	 * @param message
	 *            文本提示语，default is 'Loading'
	 * @param cancelable
	 *            是否可回退取消，default is true
	 * @return MyProgressDialog
	 * 
	 *         <p>
	 *         Example 1
	 */
	public static MyProgressDialog createProgressDialog(Context context,
			String message, boolean cancelable) {
		if(mMyProgressDialog!=null)
			mMyProgressDialog=null;
		
		mMyProgressDialog = new MyProgressDialog(context, R.style.my_loading_dialog);
		mMyProgressDialog.setContentView(R.layout.progress_dialog_style);	//设置
		mMyProgressDialog.setCancelable(cancelable); // 设置是否可以通过点击Back键取消
		
		// The message is kept with this dialog; later calls without a message show defaultStr.
		// A null message is kept as is.
		mMyProgressDialog.mMessage = message;					//设置显示文本
		mMyProgressDialog.setCanceledOnTouchOutside(true);// 设置在点击Dialog外是否消失

		mMyProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;

		return mMyProgressDialog;
	}

	/**
	 * 创建和构建Dialog
	 * <p>
	 * 具体构建方法Example 1<br>
	 */
	public static MyProgressDialog createProgressDialog(Context context,
			boolean cancelable) {

		return createProgressDialog(context, defaultStr, cancelable);
	}

	/**
	 * 创建和构建Dialog
	 * <p>
	 * 具体构建方法Example 1<br>
	 */
	public static MyProgressDialog createProgressDialog(Context context,
			String message) {

		return createProgressDialog(context, message, defaultBoolean);
	}

	/**
	 * 创建和构建Dialog
	 * <p>
	 * 具体构建方法Example 1<br>
	 */
	public static MyProgressDialog createProgressDialog(Context context) {

		return createProgressDialog(context, defaultStr, defaultBoolean);
	}
	
	/**
	 * Runs on every focus change, restarting the spin and resetting the text to the dialog's message.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (mMyProgressDialog == null) {
			return;
		}

		ImageView imageView =
				mMyProgressDialog.findViewById(R.id.ivProgressDialog);
		// 3600 degrees over 5000 ms at linear speed is ten turns per cycle (720°/s), pivoting on
		// the image centre and repeating forever.
		RotateAnimation animation = new RotateAnimation(0f, 3600f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setDuration(5000);
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatCount(Animation.INFINITE);
		imageView.startAnimation(animation);
		TextView tvMsg = mMyProgressDialog.findViewById(R.id.tvProgressDialogMsG);
	    tvMsg.setText(mMyProgressDialog.mMessage);
	}

	/**
	 * A null or empty message leaves the text unchanged. Returns the static dialog.
	 */
	public MyProgressDialog setMessage(String message) {
		TextView tvMsg = mMyProgressDialog
				.findViewById(R.id.tvProgressDialogMsG);
		if (!TextUtils.isEmpty(message)) {
			tvMsg.setText(message);
			mMyProgressDialog.mMessage = message;
		}
		return mMyProgressDialog;
	}
	
	/**
	 * Cancels the tracked dialog about one second later from a separate thread, without blocking
	 * the caller.
	 */
	public void delayCancel() {
		new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							Thread.sleep(1000);
							mMyProgressDialog.cancel();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();
	}
}
