/*
 * Walks the user through a series of free-text questions, one per screen, after an opening
 * instruction screen, and returns all the answers to the activity. onCreateDialog builds the
 * question list from the arguments, _screenIndex tracks the current screen with -1 meaning the
 * instruction, and updateView redraws the label, input and buttons for that index. The left button
 * goes back and the right one goes forward, and each saves the typed answer first. On the last
 * screen, Next reports the answers array to OnEnterInfoWizardDoneListener with the id from
 * getInstance.
 */
package com.norrador.taxiapp.premium.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norrador.taxiapp.bnl.R;

import java.util.ArrayList;

public class DlgEnterInfoWizard extends DialogFragment implements View.OnClickListener
{
	// Argument constants
	private static final String ARG_DLG_ID = "dlgId";
	private static final String ARG_TITLE = "title";
	private static final String ARG_INSTRUCTION = "instruction";
	private static final String ARG_QUESTIONS = "questions";
	
	
	// Member variables
	private TextView _lblQuestion;
	private EditText _txtInput;
	private Button _btnCancel;
	private Button _btnNext;
	private String _instruction;
	private ArrayList<Question> _questions;
	/**
	 * Sized to the full question list and indexed by original position, while _questions holds
	 * only the non-empty questions that get a screen.
	 */
	private String[] _answers;
	private int _screenIndex;
	
	
	// Factory
	public static DlgEnterInfoWizard getInstance(int id, String title, String instruction, ArrayList<String> questions) {
		DlgEnterInfoWizard dlg = new DlgEnterInfoWizard();
		
		Bundle args = new Bundle();
		args.putInt(ARG_DLG_ID, id);
		args.putString(ARG_TITLE, title);
		args.putString(ARG_INSTRUCTION, instruction);
		args.putSerializable(ARG_QUESTIONS, questions);
		dlg.setArguments(args);
		
		return dlg;
	}
	
	
	// Lifecycle
	public DlgEnterInfoWizard() {
	}
	
	
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// Get layout inflater for custom view
		LayoutInflater inflater = getActivity().getLayoutInflater();
        
		// Inflate and set the layout for the dialog
		View v = inflater.inflate(R.layout.dlg_enter_info_wizard, null);
		
		Bundle args = getArguments();
		String title = args.getString(ARG_TITLE, "");
		_instruction = args.getString(ARG_INSTRUCTION, "");
		@SuppressWarnings("unchecked")
		ArrayList<String> questions = (ArrayList<String>)args.getSerializable(ARG_QUESTIONS);
		// Empty question strings get no screen but keep a slot in _answers, so the array passed
		// back lines up with the caller's list. For [Name, empty, Phone], _questions holds Name
		// with index 0 and Phone with index 2, and _answers[1] stays an empty string.
		_questions = new ArrayList<Question>();
		if (questions != null) {
			int n = questions.size();
			_answers = new String[n];
			for(int i=0 ; i<n ; i++) {
				_answers[i] = "";
				if (questions.get(i).length() > 0) {
					Question q = new Question();
					q._question = questions.get(i);
					q._index = i;
					_questions.add(q);
				}
			}
		}
		
		// -1 is the instruction screen. Values 0 to _questions.size()-1 are the question screens.
		_screenIndex = -1;
		
		// Get Layout references
		TextView txt = (TextView)v.findViewById(R.id.lblWizardTitle);
		txt.setText(title);
		_lblQuestion = (TextView)v.findViewById(R.id.lblWizardInstruction);
		_txtInput = (EditText)v.findViewById(R.id.txtWizardInput);
		_btnCancel = (Button)v.findViewById(R.id.btnWizardCancel);
		_btnNext = (Button)v.findViewById(R.id.btnWizardNext);
		
		// Set event handlers
		_btnCancel.setOnClickListener(this);
		_btnNext.setOnClickListener(this);
		_txtInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Enable "NEXT" button?
				if (s.length() > 0) {
					_btnNext.setEnabled(true);
				}
				else {
					_btnNext.setEnabled(false);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Ignore this
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Ignore this
			}
		});
		
		updateView();
		
		// Set layout
		builder.setView(v);
		return builder.create();
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btnWizardCancel:
			// On the instruction screen this button is Cancel and closes the dialog with no
			// callback. On a question screen it acts as Prev.
			if (_screenIndex == -1) {
				dismiss();
			}
			else {
				setAnswer();
				_screenIndex--;				
				updateView();
			}
			break;
		case R.id.btnWizardNext:
			if (_screenIndex >= 0) {
				setAnswer();
			}
			// With no non-empty questions, size()-1 is -1, so Next on the instruction screen
			// finishes at once with all-empty answers.
			if (_screenIndex == _questions.size()-1) {
				// Last question. Close dialog
				try {
					int id = getArguments().getInt(ARG_DLG_ID);
					OnEnterInfoWizardDoneListener listener = (OnEnterInfoWizardDoneListener)getActivity();
					// dismiss runs only after the callback returns without throwing.
					listener.enterInfoWizardDone(id, _answers);
					dismiss();
				} catch (Exception e) {
				}
			}
			else {
				_screenIndex++;
				updateView();
			}
			break;
		}
	}
	
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_txtInput.getWindowToken(), 0);
	}
	
	
	private void setAnswer() {
		// Maps the screen back to the caller's position through _index before storing the text.
		_answers[_questions.get(_screenIndex)._index] = _txtInput.getText().toString();
	}
	
	
	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager)this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(_txtInput, InputMethodManager.SHOW_IMPLICIT);
	}
	
	
	private void updateView() {
		if (_screenIndex == -1) {
			_lblQuestion.setText(_instruction);
			_txtInput.setVisibility(View.GONE);
			_btnCancel.setText(R.string.btn_cancel);
			_btnNext.setText(R.string.btn_next);
			_btnNext.setEnabled(true);
			// The input is hidden on this screen, so the keyboard is closed.
			hideKeyboard();
		}
		else {
			Question q = _questions.get(_screenIndex);
			_lblQuestion.setText(q._question);
			// Setting the saved answer runs the text watcher, which enables Next only if the
			// restored answer is non-empty.
			_txtInput.setText(_answers[q._index]);
			_txtInput.setVisibility(View.VISIBLE);
			_btnCancel.setText(R.string.btn_prev);
			showKeyboard();
		}
		
		// Show "DONE" button
		if (_screenIndex == _questions.size()-1) {
			_btnNext.setText(R.string.btn_done);
		}
		else {
			_btnNext.setText(R.string.btn_next);
		}
	}
	
	
	private class Question
	{
		/**
		 * _question is the text shown. _index is its position in the caller's list and in
		 * _answers.
		 */
		String _question;
		int _index;
	}
}
