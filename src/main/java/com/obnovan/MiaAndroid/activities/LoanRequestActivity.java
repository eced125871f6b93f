/*
 * Collects a borrower's loan request (message to friends, photos, amount, yearly interest,
 * repayment date and payback method), validates it and posts it to the server, then opens the
 * share-to-friends screen. The first valid tap on the next-step button builds a new LoanRequest
 * and sends ORDER_CREATE. Once loanRequest.id is set, later taps send ORDER_UPDATE on the same
 * object, and Back asks whether to send ORDER_CANCEL. Server replies come back through the Handler
 * built in setMessageHandler, which dispatches on the route id and updates
 * MiaApplication.loanRequestOnShare and userSession.loanRequests. The due-total label is
 * recomputed whenever the amount, interest or date text changes.
 */
package com.obnovan.MiaAndroid.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Configuration;
import com.obnovan.MiaAndroid.infrastructure.Constants;
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.infrastructure.MiaApiHelper;
import com.obnovan.MiaAndroid.infrastructure.MiaApiRoute;
import com.obnovan.MiaAndroid.infrastructure.MiaApiService;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.infrastructure.MiaBaseActivity;
import com.obnovan.MiaAndroid.infrastructure.MiaCommon;
import com.obnovan.MiaAndroid.infrastructure.UmengEvent;
import com.obnovan.MiaAndroid.models.InputCheckItem;
import com.obnovan.MiaAndroid.models.InputChecker;
import com.obnovan.MiaAndroid.models.LoanRelationType;
import com.obnovan.MiaAndroid.models.LoanRequest;
import com.obnovan.MiaAndroid.models.LoanStatus;
import com.obnovan.MiaAndroid.models.PaybackMethodType;
import com.obnovan.MiaAndroid.models.request.ObnovanRequest;
import com.obnovan.MiaAndroid.models.response.MiaResponseCode;
import com.obnovan.MiaAndroid.models.response.OrderResponse;
import com.obnovan.MiaAndroid.resources.HorizontalListView;
import com.obnovan.MiaAndroid.resources.LoanRequestProcessView;
import com.obnovan.MiaAndroid.resources.SelectedPhotoListAdapter;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Implements OnTouchListener only for the repayment-date view and OnClickListener only for the
 * next-step button; the other views get their own anonymous listeners in addListeners.
 */
public class LoanRequestActivity extends MiaBaseActivity implements View.OnTouchListener, View.OnClickListener
{
	/**
	 * Stays null until the first valid next-step tap. Whether its id is null decides create versus
	 * update in onClick, and plain back versus the cancel dialog in onBackPressed.
	 */
	private LoanRequest loanRequest;
	private LoanRequestProcessView loanRequestProcessView;
	
	private HorizontalListView hlvSelectedPhotos;
	private SelectedPhotoListAdapter selectedPhotoListAdapter;
	/**
	 * onActivityResult edits this list in place instead of replacing it, so the adapter built on
	 * it in initPhotoList and the intents that carry it all use the same list object.
	 */
	private ArrayList<String> selectedPhotoUris; //必须有一个作为占位符
	
	private EditText etWordsForFriends;
	private TextView tvWordCountHint;
	private EditText etLoanAmount;
	private EditText etYearlyInterest;
	private ImageView ivYearlyInterestInfo;
	private TextView tvRepaymentDate;
	private ImageView ivFundDurationInfo;
	private TextView tvDueTotal;
	private Spinner spnSelectRepaymentType;
	private Button btnNextStep;
	
	/**
	 * 86,400,000 ms fits in an int; timestamps are divided by it to get whole-day indexes.
	 */
	private final int MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
	/**
	 * 28,800,000 ms is 8 hours. It is added to both timestamps before dividing by MILLIS_PER_DAY,
	 * so day boundaries fall at midnight UTC+8 instead of midnight UTC.
	 */
	private final int CHINA_TIME_OFFSET_MILLIS = 28800000;
	
	/**
	 * onActivityResult uses these request codes to tell which launched screen is returning.
	 */
	private final int REQUEST_CODE_FOR_SELECT_PHOTOS_ACTIVITY = 0;
	private final int REQUEST_CODE_FOR_SHARE_LOAN_REQUEST_TO_FRIENDS_ACTIVITY = 1;
	
	/**
	 * Also the threshold in the touch listener on etWordsForFriends: below it the field does not
	 * claim the scroll gesture.
	 */
	private final int WORD_FOR_FRIENDS_DISPLAY_LINES = 8;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.layout_loan_request_form);
        
        // initViews must run first, because the three calls after it read the view fields it
        // assigns.
        initViews();
        initPhotoList();
        addCheckItems();
        addListeners();
        setMessageHandler();
        
        // The spinner shows each supported PaybackMethodType through the adapter; the selected
        // item is cast back to PaybackMethodType in createLoanRequest and updateLoanRequest.
        ArrayAdapter<PaybackMethodType> arrayAdapter = new ArrayAdapter<PaybackMethodType>(
        		this, android.R.layout.simple_spinner_item, PaybackMethodType.getSupportedTypes());
        spnSelectRepaymentType.setAdapter(arrayAdapter);
    }
	
	private void initViews()
	{
		hlvSelectedPhotos = (HorizontalListView)findViewById(R.id.hlv_selected_photos);
		etWordsForFriends = (EditText)findViewById(R.id.et_words_for_friends);
		tvWordCountHint = (TextView)findViewById(R.id.tv_word_count_hint);
		etLoanAmount  = (EditText)findViewById(R.id.et_loan_amount);
		etYearlyInterest = (EditText)findViewById(R.id.et_yearly_interest);
		ivYearlyInterestInfo = (ImageView)findViewById(R.id.iv_yearly_interest_info);
		tvRepaymentDate = (TextView)findViewById(R.id.tv_repayment_date);
		ivFundDurationInfo = (ImageView)findViewById(R.id.iv_fund_duration_info);
		tvDueTotal = (TextView)findViewById(R.id.tv_due_total);
		spnSelectRepaymentType = (Spinner)findViewById(R.id.spn_select_repayment_type);
		btnNextStep = (Button)findViewById(R.id.btn_next_step);
		
		etWordsForFriends.setLines(WORD_FOR_FRIENDS_DISPLAY_LINES); 
		etLoanAmount.setHint("最高 " + Configuration.MAX_LOAN_AMOUNT + " 元");
		etYearlyInterest.setHint("0 ~ " + Configuration.MAX_YEARLY_INTEREST + " %");
		tvWordCountHint.setText("0" + "/" + Configuration.MAX_WORD_COUNT);
		
		loanRequestProcessView = (LoanRequestProcessView)findViewById(R.id.lrpv_loan_request_process);
		// Marks this form as step 1 in the progress indicator.
		loanRequestProcessView.setProcessStep(1);
	}
	
	private void initPhotoList()
	{
		selectedPhotoUris = new ArrayList<String>();
		selectedPhotoListAdapter = new SelectedPhotoListAdapter(this, selectedPhotoUris);
		hlvSelectedPhotos.setAdapter(selectedPhotoListAdapter);
	}
	
	private void addCheckItems()
	{
		// Pairs each text field with the input type it is checked against. The checker goes into
		// the inputChecker field inherited from MiaBaseActivity.
		inputChecker = new InputChecker().
				addCheckItem(new InputCheckItem(etWordsForFriends, InputCheckItem.InputType.WORDS_FOR_FRIENDS)).
				addCheckItem(new InputCheckItem(etLoanAmount, InputCheckItem.InputType.LOAN_AMOUNT)).
				addCheckItem(new InputCheckItem(etYearlyInterest, InputCheckItem.InputType.YEARLY_INTEREST));
	}
	
	private void addListeners()
	{
		etWordsForFriends.addTextChangedListener(new WordsForFriendsTextWatcher(tvWordCountHint));
		// Touches on the date view go to this activity's onTouch, which opens the date picker.
		tvRepaymentDate.setOnTouchListener(this);
		btnNextStep.setOnClickListener(this);
		
		// Only the last list position counts, because the camera entry sits at the end. With two
		// photos the list holds three entries, so only position 2 opens the selector, and only
		// while the photo count is below the maximum.
		hlvSelectedPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				//点击"拍摄"图标
				if(position == selectedPhotoUris.size() - 1 &&
						selectedPhotoListAdapter.getNumberOfSelectedPhotos() < Configuration.MAX_NUMBER_OF_PHOTOS)
				{
					jumpToSelectPhotos();
				}
			}
		});
		
		ivYearlyInterestInfo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The popup is focusable and closes on an outside touch. It is anchored below the
				// action bar found by getActionBarView.
				View popupView = LayoutInflater.from(LoanRequestActivity.this).inflate(R.layout.layout_drop_down_window, null);
				TextView tvInfo = (TextView)popupView.findViewById(R.id.tv_text);
				tvInfo.setText(getResources().getString(R.string.YEARLY_INTEREST_RATE_REMINDER));
				PopupWindow pwInfo = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, 
						ViewGroup.LayoutParams.WRAP_CONTENT, true);
				pwInfo.setOutsideTouchable(true);
				// 这个是为了点击 "返回Back" 也能使其消失，并且并不会影响你的背景
				pwInfo.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				pwInfo.setAnimationStyle(R.anim.anim_enter_alpha);
				pwInfo.showAsDropDown(getActionBarView());
			}
		});
		
		etWordsForFriends.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Returning false hands the event on to the EditText's own handling. Parent
				// interception is only changed once the text runs past the display lines.
				if (etWordsForFriends.getLineCount() <= WORD_FOR_FRIENDS_DISPLAY_LINES)
					return false;
				// Stops the ancestor four levels up from taking the gesture, so the text can
				// scroll inside the field. ACTION_MASK removes the pointer-index bits, and
				// ACTION_UP releases the hold.
				etWordsForFriends.getParent().getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);
				switch (event.getAction() & MotionEvent.ACTION_MASK)
				{
					case MotionEvent.ACTION_UP:
						etWordsForFriends.getParent().getParent().getParent().getParent().requestDisallowInterceptTouchEvent(false);
						break;
				}
				return false;
			}
		});
		
		// Same popup as the interest info icon, but showing the fund-duration reminder text.
		ivFundDurationInfo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				View popupView = LayoutInflater.from(LoanRequestActivity.this).inflate(R.layout.layout_drop_down_window, null);
				TextView tvInfo = (TextView)popupView.findViewById(R.id.tv_text);
				tvInfo.setText(getResources().getString(R.string.FUND_DURATION_REMINDER));
				PopupWindow pwInfo = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, 
						ViewGroup.LayoutParams.WRAP_CONTENT, true);
				pwInfo.setOutsideTouchable(true);
				// 这个是为了点击 "返回Back" 也能使其消失，并且并不会影响你的背景
				pwInfo.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				pwInfo.setAnimationStyle(R.anim.anim_enter_alpha);
				pwInfo.showAsDropDown(getActionBarView());
			}
		});
		
		// One watcher instance is shared by all three fields, because afterTextChanged reads all
		// three views directly and ignores the Editable it is given.
		LoanDataTextWatcher loanDataTextWatcher = new LoanDataTextWatcher();
		etLoanAmount.addTextChangedListener(loanDataTextWatcher);
		etYearlyInterest.addTextChangedListener(loanDataTextWatcher);
		tvRepaymentDate.addTextChangedListener(loanDataTextWatcher);
	}
	
	/**
	 * Finds the platform's action_bar_container view by looking up its id by name, for use as the
	 * popup anchor.
	 */
	public View getActionBarView()
	{
		Window window = getWindow();
		View v = window.getDecorView();
		int resId = getResources().getIdentifier("action_bar_container", "id", "android");
		return v.findViewById(resId);
	}
	
	private void jumpToShareLoanRequestToFriends()
	{
		// Passes the request's position in the session list instead of the object itself, plus the
		// photo URIs with the camera entry still at the end.
		int index = getLoanRequestPosition();
		Intent intent = new Intent(this, ShareLoanRequestToFriendsActivity.class);
		intent.putExtra(Constants.INTENT_KEY_LOAN_REQUEST_POSITION, index);
		intent.putStringArrayListExtra(Constants.INTENT_KEY_URI_STRINGS, selectedPhotoUris);
		startActivityForResult(intent, REQUEST_CODE_FOR_SHARE_LOAN_REQUEST_TO_FRIENDS_ACTIVITY);
	}
	
	/**
	 * Searches the session list in order for an id equal to loanRequest.id. The loop leaves index
	 * equal to size when nothing matches, and that case is turned into -1.
	 */
	private int getLoanRequestPosition()
	{
		int index;
		for (index = 0; index < MiaApplication.userSession.loanRequests.size(); index++)
		{
			if (MiaApplication.userSession.loanRequests.get(index).id.equals(loanRequest.id))
				break;
		}
		if (index == MiaApplication.userSession.loanRequests.size())
		{
			Logger.getLogger().e("找不到借款请求index=" + index);
			index = -1;
		}
		return index;
	}
	
	private void jumpToSelectPhotos()
	{
		Intent intent = new Intent(this, SelectPhotosActivity.class);
		// Sends the current list, camera entry included, to the photo selector.
		intent.putStringArrayListExtra(Constants.INTENT_KEY_SELECTED_PHOTOS_URI, selectedPhotoUris);
		startActivityForResult(intent, REQUEST_CODE_FOR_SELECT_PHOTOS_ACTIVITY);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_FOR_SELECT_PHOTOS_ACTIVITY)
		{
			if (resultCode == RESULT_OK)
			{
				//selectedPhotoUris.clear()会将最后一张拍照图标移除，所以加回来
				String cameraUri = selectedPhotoUris.get(selectedPhotoUris.size() - 1);
				selectedPhotoUris.clear();
				selectedPhotoUris.add(cameraUri); 
				// The count is reset before incrementing, so it ends up equal to size minus 1,
				// which is 2 in the example above.
				selectedPhotoListAdapter.setNumberOfSelectedPhotos(0);
				selectedPhotoUris.addAll(selectedPhotoUris.size() - 1, 
						data.getStringArrayListExtra(Constants.INTENT_KEY_SELECTED_PHOTOS_URI));
				
				int numberOfSelectedPhotos = selectedPhotoListAdapter.incrementNumberOfSelectedPhotos(selectedPhotoUris.size() - 1);
				// At the maximum the camera entry is removed, which also stops the item-click
				// listener from opening the selector.
				if (numberOfSelectedPhotos == Configuration.MAX_NUMBER_OF_PHOTOS)
					selectedPhotoListAdapter.removeCameraIcon();
				selectedPhotoListAdapter.notifyDataSetChanged();
			}
		}
		else if (requestCode == REQUEST_CODE_FOR_SHARE_LOAN_REQUEST_TO_FRIENDS_ACTIVITY)
		{
			// A confirmed share also closes this form.
			if (resultCode == RESULT_OK)
				finish();
		}
	}
	
	@SuppressLint("HandlerLeak")
	public void setMessageHandler()
	{
		// The loading dialog is dismissed for every message before dispatch. msg.what carries the
		// route id, so each route's response goes to its own processing method.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{
				super.handleMessage(msg);
				dismissLoadingDialog();
				if (msg.what == MiaApiRoute.ORDER_CREATE.id)
				{
					processOrderCreateResponse(msg);
				}
				else if (msg.what == MiaApiRoute.ORDER_UPDATE.id)
				{
					processOrderUpdateResponse(msg);
				}
				else if (msg.what == MiaApiRoute.ORDER_CANCEL.id)
				{
					processOrderCancelResponse(msg);
				}
				else 
				{
					Logger.getLogger().w("未知消息：" + msg.toString());
					MiaCommon.showAlertDialog("未知消息" + msg.toString(), LoanRequestActivity.this);
				}
			}
		};
	}
	
	/**
	 * On success the new request is put at the head of the session list, so getLoanRequestPosition
	 * can find it for the share intent. On a failed status, loanRequest.id is left as it was.
	 * Responses whose arg1 is not NORMAL_RESPONSE are only logged.
	 */
	private void processOrderCreateResponse(Message msg)
	{
		if(msg.arg1 == MiaApiService.NORMAL_RESPONSE)
		{
			OrderResponse response = new Gson().fromJson(msg.obj.toString(), OrderResponse.class);
			if(response.status.code == MiaResponseCode.COMMON_SUCCESS.code)
			{
				loanRequest.copyFromOrderResponse(response);
				MiaApplication.loanRequestOnShare = loanRequest;
				MiaApplication.userSession.loanRequests.add(0, loanRequest);
				jumpToShareLoanRequestToFriends();
			}
			else
			{
				Logger.getLogger().d(response.status.code + "," + response.status.detail);
				MiaCommon.showAlertDialog(response.status.detail, this);
			}
		}
		else
		{
			Logger.getLogger().w("未知消息：" + msg.toString());
		}
	}
	
	/**
	 * The request is not added to the session list again. The object added at create time is the
	 * same loanRequest, so the copied fields show up in the list entry as well.
	 */
	private void processOrderUpdateResponse(Message msg)
	{
		if(msg.arg1 == MiaApiService.NORMAL_RESPONSE)
		{
			OrderResponse response = new Gson().fromJson(msg.obj.toString(), OrderResponse.class);
			if(response.status.code == MiaResponseCode.COMMON_SUCCESS.code)
			{
				loanRequest.copyFromOrderResponse(response);
				MiaApplication.loanRequestOnShare = loanRequest;
				jumpToShareLoanRequestToFriends();
			}
			else
			{
				Logger.getLogger().d(response.status.code + "," + response.status.detail);
				MiaCommon.showAlertDialog(response.status.detail, this);
			}
		}
		else
		{
			Logger.getLogger().w("未知消息：" + msg.toString());
		}
	}
	
	/**
	 * On success the request is removed from the session list at its looked-up position and the
	 * form closes. Failures show the server's detail text and keep the form open.
	 */
	private void processOrderCancelResponse(Message msg)
	{
		if(msg.arg1 == MiaApiService.NORMAL_RESPONSE)
		{
			OrderResponse response = new Gson().fromJson(msg.obj.toString(), OrderResponse.class);
			if(response.status.code == MiaResponseCode.COMMON_SUCCESS.code)
			{
				int index = getLoanRequestPosition();
				MiaApplication.userSession.loanRequests.remove(index);
				dismissLoadingDialog();
				finish();
			}
			else
			{
				Logger.getLogger().d(response.status.code + "," + response.status.detail);
				MiaCommon.showAlertDialog(response.status.detail, this);
			}
		}
		else
		{
			Logger.getLogger().w("未知消息：" + msg.toString());
		}
	}
	
	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.btn_next_step : 
			{
				// Shows the loading dialog and sends only if every field check passed and the
				// request object was filled without a date-parse error.
				if (allFieldsAreValid()) 
				{
					
					hideSoftInput();
					MobclickAgent.onEvent(this, UmengEvent.BorrowNextStepOnBorrowDetail);
					
					// A create whose response failed leaves id null, so the next tap builds a
					// fresh LoanRequest and creates it again.
					if(loanRequest == null || loanRequest.id == null)
					{
						if(createLoanRequest())
						{
							showLoadingDialog();
							sendOrderCreateRequest();
						}
					}
					else
					{
						if(updateLoanRequest())
						{
							showLoadingDialog();
							sendOrderUpdateRequest();
						}
					}
				}
				break;
			}
			default: break;
		}
	}
	
	/**
	 * Returns false on a date-parse failure, leaving loanRequest as a new object with a null id.
	 * Setting a new object here replaces any earlier uncreated one.
	 */
	private boolean createLoanRequest()
	{
		loanRequest = new LoanRequest();
		loanRequest.loanRelationType = LoanRelationType.BORROWER;
		loanRequest.loanerName = MiaApplication.userSession.userName;
		loanRequest.wordsForFriends = this.etWordsForFriends.getText().toString();
		loanRequest.requestAmount = this.etLoanAmount.getText().toString();
		// Turns a percent into a fraction with four decimals. For example, "8" becomes 0.08, which
		// is formatted as "0.0800".
		loanRequest.yearlyInterest = String.format("%.04f", Double.valueOf(this.etYearlyInterest.getText().toString()) / 100.0);
		loanRequest.loanStatus = LoanStatus.INITIATED;
		try 
		{
			// The date text is parsed with Constants.DATE_FORMAT in the device's default time
			// zone, and the result is stored as epoch milliseconds.
			loanRequest.paybackTimestamp = 
					new SimpleDateFormat(Constants.DATE_FORMAT).parse(this.tvRepaymentDate.getText().toString()).getTime();
		} 
		catch (ParseException e)
		{
			e.printStackTrace();
			MiaCommon.showErrorToast(this, "错误的日期格式");
			return false;
		}
		loanRequest.paybackMethodType = (PaybackMethodType)this.spnSelectRepaymentType.getSelectedItem();
		return true;
	}
	
	/**
	 * Refreshes only the fields the form edits. Relation type, loaner name and status keep the
	 * values set at create time.
	 */
	private boolean updateLoanRequest()
	{
		loanRequest.wordsForFriends = this.etWordsForFriends.getText().toString();
		loanRequest.requestAmount = this.etLoanAmount.getText().toString();
		loanRequest.yearlyInterest = String.format("%.04f", Double.valueOf(this.etYearlyInterest.getText().toString()) / 100.0);
		try 
		{
			loanRequest.paybackTimestamp = 
					new SimpleDateFormat(Constants.DATE_FORMAT).parse(this.tvRepaymentDate.getText().toString()).getTime();
		} 
		catch (ParseException e)
		{
			e.printStackTrace();
			MiaCommon.showErrorToast(this, "错误的日期格式");
			return false;
		}
		loanRequest.paybackMethodType = (PaybackMethodType)this.spnSelectRepaymentType.getSelectedItem();
		return true;
	}
	
	private void sendOrderCreateRequest()
	{
		// paybackTime goes out as epoch milliseconds in decimal text, and paybackMethod as the
		// type's charCode.
		ObnovanRequest request = new ObnovanRequest().
				addParameter("amount", loanRequest.requestAmount).
				addParameter("rate", loanRequest.yearlyInterest).
				addParameter("paybackTime", String.valueOf(loanRequest.paybackTimestamp)).
				addParameter("description", loanRequest.wordsForFriends).
				addParameter("paybackMethod", loanRequest.paybackMethodType.charCode);
		MiaApiHelper.sendRequest(this, MiaApiRoute.ORDER_CREATE, request, Request.Method.POST);
	}
	
	private void sendOrderUpdateRequest()
	{
		// Same parameters as the create request, plus orderId naming the order to change.
		ObnovanRequest request = new ObnovanRequest().
				addParameter("orderId", String.valueOf(loanRequest.id)).
				addParameter("amount", loanRequest.requestAmount).
				addParameter("rate", loanRequest.yearlyInterest).
				addParameter("paybackTime", String.valueOf(loanRequest.paybackTimestamp)).
				addParameter("description", loanRequest.wordsForFriends).
				addParameter("paybackMethod", loanRequest.paybackMethodType.charCode);
		MiaApiHelper.sendRequest(this, MiaApiRoute.ORDER_UPDATE, request, Request.Method.POST);
	}
	
	private void sendOrderCancelRequest()
	{
		// Cancelling needs only the order id.
		ObnovanRequest request = new ObnovanRequest().
				addParameter("orderId", String.valueOf(loanRequest.id));
				
		MiaApiHelper.sendRequest(this, MiaApiRoute.ORDER_CANCEL, request, Request.Method.POST);
	}
	
	@Override
	protected boolean allFieldsAreValid()
	{
		boolean result = false;
		if (!super.allFieldsAreValid()) //先检查输入框
			return false; //由于本方法拖得比较长，如果有输入框内容错误，会把这里短路，避免运行本方法
		else
			result = true;
		
		// Each later failed check overwrites this text, so only the last failure is shown: the
		// photo message wins over a date message.
		String msgContent = "";
		
		try
		{
			long timestamp = new SimpleDateFormat(Constants.DATE_FORMAT).parse(this.tvRepaymentDate.getText().toString()).getTime();
			timestamp += CHINA_TIME_OFFSET_MILLIS;
			// Counts whole days between the repayment date and today, both shifted by 8 hours.
			// Example: if the date is 3 days ahead and MIN_LOAN_DURATION is 3, the result is 3 and
			// the check passes.
			long remainingDays = timestamp / MILLIS_PER_DAY - 
					(getStandardTimeMillis() + CHINA_TIME_OFFSET_MILLIS) / MILLIS_PER_DAY;
			if (remainingDays < Configuration.MIN_LOAN_DURATION)
			{
				msgContent = "请选择" + Configuration.MIN_LOAN_DURATION + "天后的日期作为还款日期";
				result = false;
			}
		} 
		catch (ParseException e)
		{
			e.printStackTrace();
			msgContent = "错误的日期格式";
			result = false;
		}
		
		// The camera entry counts toward the size, so a size of 1 or less means no photo has been
		// chosen.
		if (selectedPhotoUris.size() <= 1)
		{
			msgContent = "请选择至少一张图片帮助筹款";
			result = false;
		}
		
		if (!result)
			MiaCommon.showErrorToast(this, msgContent);
		
		return result;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Every event is consumed, so the date view never handles touches itself. Only ACTION_DOWN
		// opens a picker, so one tap opens one picker.
		if (event.getAction() != MotionEvent.ACTION_DOWN)
			return true;

		switch (v.getId())
		{
		case R.id.tv_repayment_date:
			// Gives the picker the minimum offset in milliseconds and passes tvRepaymentDate as
			// its target view.
			MiaCommon.showDatePicker(this, MILLIS_PER_DAY * Configuration.MIN_LOAN_DURATION,
					"选择还款日期", "选择最少" + Configuration.MIN_LOAN_DURATION + "天之后的日期", tvRepaymentDate);
			break;
		}
		return true;
	}
	
	/**
	 * Keeps the "count/limit" hint in step with the message text while the user types.
	 */
	private class WordsForFriendsTextWatcher implements TextWatcher
	{
		private TextView tvHint;
		
		public WordsForFriendsTextWatcher(TextView tvHint)
		{
			this.tvHint = tvHint;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// The length counts characters in the current text. At exactly the limit the hint
			// stays blue; it turns red only beyond the limit. Typing past the limit is not blocked
			// here.
			tvHint.setText(s.length() + "/" + Configuration.MAX_WORD_COUNT);
			if (s.length() <= Configuration.MAX_WORD_COUNT)
				tvHint.setTextColor(getResources().getColor(R.color.obnovan_blue));
			else
				tvHint.setTextColor(getResources().getColor(R.color.obnovan_red));
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			
		}
		
	}
	
	/**
	 * Works out the due-total label from the amount, interest and date fields.
	 */
	private class LoanDataTextWatcher implements TextWatcher
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			
		}
		
		/**
		 * Branches are checked in order: a missing amount or a missing date hides the total; a
		 * missing rate shows the amount alone.
		 */
		@Override
		public void afterTextChanged(Editable s)
		{
			if (etLoanAmount.length() == 0) //还款总额需要填写本金
			{
				tvDueTotal.setVisibility(View.INVISIBLE);
			}
			else if (tvRepaymentDate.length() == 0) //还款总额需要还款日期
			{
				tvDueTotal.setVisibility(View.INVISIBLE);
			}
			else if (etYearlyInterest.length() == 0) //未填写年利率时，还款总额即本金，无需按天数计算利息
			{
				tvDueTotal.setText("￥" + etLoanAmount.getText().toString());
				tvDueTotal.setVisibility(View.VISIBLE);
			}
			else
			{
				try
				{
					//利息天数为还款日距今天数减去筹款天数
					long timestamp = new SimpleDateFormat(Constants.DATE_FORMAT).parse(tvRepaymentDate.getText().toString()).getTime();
					timestamp += CHINA_TIME_OFFSET_MILLIS; //时区问题
					long remainingDays = timestamp / MILLIS_PER_DAY - 
							(getStandardTimeMillis() + CHINA_TIME_OFFSET_MILLIS) / MILLIS_PER_DAY - Configuration.FUND_RAISING_DAYS;
					// Simple daily interest: amount × rate% / 365 × days. For example, 1000 at 10
					// for 73 days gives 20.00, and the shown total is ￥1020.00. The amount text
					// must parse as an int here; a number that does not parse hides the total.
					double interest = 
							Integer.valueOf(etLoanAmount.getText().toString()) * 
							Double.valueOf(etYearlyInterest.getText().toString()) / 365 / 100 * remainingDays;
					// The amount is added as an int, and the formatted result keeps two decimals.
					double dueTotal = Integer.valueOf(etLoanAmount.getText().toString()) + interest;
					tvDueTotal.setText("￥" + 
					String.format("%.02f", dueTotal));
					tvDueTotal.setVisibility(View.VISIBLE);
				}
				catch (ParseException | NumberFormatException e)
				{
					Logger.getLogger().e("wrong date or number format");
					tvDueTotal.setVisibility(View.INVISIBLE);
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Single source of "now" for both day counts, in allFieldsAreValid and in the due-total
	 * watcher.
	 */
	private long getStandardTimeMillis()
	{
		return System.currentTimeMillis();
	}
	
	@Override 
	public void onBackPressed()
	{
		// Once the server has given the request an id, Back no longer leaves directly. The form
		// closes only after a successful cancel response.
		if(loanRequest == null || loanRequest.id == null)
			super.onBackPressed();
		else
			showConfirmCancelLoanDialog();
	}
	
	private void showConfirmCancelLoanDialog()
	{
		// Confirming shows the loading dialog and sends the cancel request. The negative button
		// does nothing beyond closing the dialog.
		new AlertDialog.Builder(this).setTitle("取消借款？").setIcon(getResources().getDrawable(R.drawable.q_sign_warning))
				.setPositiveButton("确认", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showLoadingDialog();
						sendOrderCancelRequest();
					}
				})
				.setNegativeButton("按错了", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						
					}
				}).show();
	}
}
