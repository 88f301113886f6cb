package org.cocos2dx.lib;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Stand-in for the Cocos2d-x engine's edit box: a dialog with one text field holding the given
 * text, at most maxLength characters, whose editor actions go to mListener.
 */
public class Cocos2dxEditBoxDialog extends Dialog {
	public TextView.OnEditorActionListener mListener;
	private final String mMessage;
	private final int mMaxLength;
	private EditText mInputEditText;

	/**
	 * inputMode, inputFlag and returnType are ignored here. Cocos2d-x's dialog sets the field's
	 * input type and IME action from them.
	 */
	public Cocos2dxEditBoxDialog(Context context, String title, String message, int inputMode,
			int inputFlag, int returnType, int maxLength) {
		super(context);
		setTitle(title);
		mMessage = message;
		mMaxLength = maxLength;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInputEditText = new EditText(getContext());
		mInputEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(mMaxLength) });
		mInputEditText.setText(mMessage);
		mInputEditText.setOnEditorActionListener(mListener);
		setContentView(mInputEditText);
		mInputEditText.requestFocus();
	}

	public void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mInputEditText.getWindowToken(), 0);
	}
}
