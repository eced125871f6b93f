/*
 * Shows a user's profile fetched by user id and, when the id matches the signed-in user, lets them
 * edit six of its fields through EditProfileActivity. onCreate reads the id, sets up a message
 * handler and sends a GET request; the handler parses the JSON reply into a ProfileResponse and
 * only then inflates the layout, binds views, fills them and attaches click listeners. Row clicks
 * launch the editor with a field type, an option list and the current index, and onActivityResult
 * writes the chosen value back into the views. The option lists and current indices are shared
 * between these steps.
 */
package com.obnovan.MiaAndroid.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Constants;
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.infrastructure.MiaApiHelper;
import com.obnovan.MiaAndroid.infrastructure.MiaApiRoute;
import com.obnovan.MiaAndroid.infrastructure.MiaApiService;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.infrastructure.MiaBaseActivity;
import com.obnovan.MiaAndroid.infrastructure.MiaCommon;
import com.obnovan.MiaAndroid.models.ProfileKeyType;
import com.obnovan.MiaAndroid.models.request.ObnovanRequest;
import com.obnovan.MiaAndroid.models.response.MiaResponseCode;
import com.obnovan.MiaAndroid.models.response.ProfileResponse;

import java.util.ArrayList;
import java.util.Arrays;

public class UserProfileActivity extends MiaBaseActivity implements
		View.OnClickListener {

	private TextView tvUserName;
	private TextView tvRegistrationDate;
	private TextView tvMobileNumber;
	private TextView tvIdentityNumber;
	private ImageView ivBirthDate;
	private TextView tvBirthDate;
	private ImageView ivMaritalStatus;
	private TextView tvMaritalStatus;
	private ImageView ivProfession;
	private TextView tvProfession;
	private ImageView ivWorkingAge;
	private TextView tvWorkingAge;
	private ImageView ivEducationLevel;
	private TextView tvEducationLevel;
	private ImageView ivSchool;
	private TextView tvSchool;

	private TextView tvCurrentDueTotal;
	private TextView tvCurrentDueTimes;
	private TextView tvOverdueDueTotal;
	private TextView tvOverdueDueTimes;
	private TextView tvOnTimeTotal;
	private TextView tvOnTimeTimes;
	private TextView tvOverdueTotal;
	private TextView tvOverdueTimes;
	private TextView tvOverallTotal;
	private TextView tvOverallTimes;

	private RelativeLayout rlBirthDate;
	private RelativeLayout rlMaritalStatus;
	private RelativeLayout rlProfession;
	private RelativeLayout rlWorkingAge;
	private RelativeLayout rlEducationLevel;
	private RelativeLayout rlSchool;

	/**
	 * Set once in fillViewData and read by setListeners, so rows only become clickable after
	 * fillViewData has run.
	 */
	private boolean isSelfProfile = false;

	/**
	 * Option lists for the list-edited fields; in each, the last entry stands for "no value", so
	 * choosing it clears the shown text.
	 */
	private ArrayList<String> maritalStatusList;
	private ArrayList<String> workingAgeList;
	private ArrayList<String> educationLevelList;
	private ArrayList<String> birthDayList;

	/**
	 * Selected position in the matching list; it starts at the last index (no value) and is sent
	 * to the editor as the preselected item.
	 */
	private int currentMaritalStatusIndex;
	private int currentWorkingAgeIndex;
	private int currentEducationLevelIndex;
	private int currentBirthDayIndex;

	/**
	 * Text of the free-text field being edited, set in onClick just before the editor launches;
	 * for list-edited fields it still holds the last free-text value, or null.
	 */
	private String changingItemContent;
	/**
	 * Id of the profile to fetch, taken from the launching intent; compared with the session user
	 * to decide ownership.
	 */
	private long userId;
	/**
	 * Sentinel for "no position"; also the default when the editor's reply has no position, which
	 * leaves the shown text unchanged.
	 */
	private final static int NULL_LIST_CURRENT_INDEX = -1;
	/**
	 * Passed as the option list for free-text fields, which have no choices.
	 */
	private final static ArrayList<String> NULL_LIST = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a user id the activity sets no content view and sends no request, so the screen
		// stays empty.
		if (getIntents()) {
			showLoadingDialog();
			// The handler is set up before the request is sent, and it dismisses the loading
			// dialog that was shown first.
			setMessageHandler();
			sendProfileFetchRequest();
		}
	}

	public boolean getIntents() {
		// -1 is the "missing" default, so a real id of -1 cannot be told apart from an absent
		// extra.
		long id = getIntent()
				.getLongExtra(Constants.INTENT_KEY_USER_ID, -1);
		boolean success = true;

		if (id == -1) {
			Logger.getLogger().e("没有输入 userId");
			success = false;
		} else {
			userId = id;
		}

		return success;
	}

	private void setMessageHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Only messages whose what equals the profile route id are processed; anything
				// else is just logged.
				if (msg.what == MiaApiRoute.PROFILE_FETCH.id) {
					dismissLoadingDialog();
					processProfileFetchResponse(msg);
				} else {
					Logger.getLogger().w("未知消息：" + msg.toString());
				}
			}
		};
	}

	private void processProfileFetchResponse(Message msg) {
		if (msg.arg1 == MiaApiService.NORMAL_RESPONSE) {
			Gson gson = new Gson();
			// msg.obj is turned back into text and parsed with Gson, so it must hold the JSON body
			// of the reply.
			ProfileResponse res = gson.fromJson(msg.obj.toString(),
					ProfileResponse.class);
			if (res.status.code == MiaResponseCode.COMMON_SUCCESS.code) {
				// The layout is inflated only on a successful reply; initViews must follow it,
				// because findViewById before setContentView finds no views.
				setContentView(R.layout.layout_user_profile);
				initViews();
				fillViewData(res);
				// setListeners must come after fillViewData, which is where isSelfProfile is
				// worked out.
				setListeners();
			} else {
				Logger.getLogger().d(res.status.code + "," + res.status.detail);
				// On a non-success code the server's detail text is shown in an alert and the
				// layout is never inflated.
				MiaCommon.showAlertDialog(res.status.detail, this);
			}
		} else {
			Logger.getLogger().w("未知消息：" + msg.toString());
		}
	}

	private void initViews() {
		tvUserName = (TextView) findViewById(R.id.tv_user_name);
		tvRegistrationDate = (TextView) findViewById(R.id.tv_registration_date);
		tvMobileNumber = (TextView) findViewById(R.id.tv_mobile_number);
		tvIdentityNumber = (TextView) findViewById(R.id.tv_identity_number);
		tvBirthDate = (TextView) findViewById(R.id.tv_birth_date);
		tvMaritalStatus = (TextView) findViewById(R.id.tv_marital_status);
		tvProfession = (TextView) findViewById(R.id.tv_profession);
		tvWorkingAge = (TextView) findViewById(R.id.tv_working_age);
		tvEducationLevel = (TextView) findViewById(R.id.tv_education_level);
		tvSchool = (TextView) findViewById(R.id.tv_school);
		tvCurrentDueTotal = (TextView) findViewById(R.id.tv_current_due_total);
		tvCurrentDueTimes = (TextView) findViewById(R.id.tv_current_due_times);
		tvOverdueDueTotal = (TextView) findViewById(R.id.tv_overdue_due_total);
		tvOverdueDueTimes = (TextView) findViewById(R.id.tv_overdue_due_times);
		tvOnTimeTotal = (TextView) findViewById(R.id.tv_on_time_total);
		tvOnTimeTimes = (TextView) findViewById(R.id.tv_on_time_times);
		tvOverdueTotal = (TextView) findViewById(R.id.tv_overdue_total);
		tvOverdueTimes = (TextView) findViewById(R.id.tv_overdue_times);
		tvOverallTotal = (TextView) findViewById(R.id.tv_overall_total);
		tvOverallTimes = (TextView) findViewById(R.id.tv_overall_times);

		rlBirthDate = (RelativeLayout) findViewById(R.id.rl_birth_date);
		rlMaritalStatus = (RelativeLayout) findViewById(R.id.rl_marital_status);
		rlProfession = (RelativeLayout) findViewById(R.id.rl_profession);
		rlWorkingAge = (RelativeLayout) findViewById(R.id.rl_working_age);
		rlEducationLevel = (RelativeLayout) findViewById(R.id.rl_education_level);
		rlSchool = (RelativeLayout) findViewById(R.id.rl_school);

		ivBirthDate = (ImageView) findViewById(R.id.iv_birth_date);
		ivMaritalStatus = (ImageView) findViewById(R.id.iv_marital_status);
		ivProfession = (ImageView) findViewById(R.id.iv_profession);
		ivWorkingAge = (ImageView) findViewById(R.id.iv_working_age);
		ivEducationLevel = (ImageView) findViewById(R.id.iv_education_level);
		ivSchool = (ImageView) findViewById(R.id.iv_school);
	}

	private void fillViewData(ProfileResponse res) {

		// The session user id is compared with equals against the boxed userId, so the two must be
		// the same wrapper type to match.
		isSelfProfile = MiaApplication.userSession.userId.equals(userId);

		maritalStatusList = new ArrayList<String>(Arrays.asList(getResources()
				.getStringArray(R.array.marital_status)));
		workingAgeList = new ArrayList<String>(Arrays.asList(getResources()
				.getStringArray(R.array.working_age)));
		educationLevelList = new ArrayList<String>(Arrays.asList(getResources()
				.getStringArray(R.array.education_level)));
		// Birthday options are just [the stored birthday, a placeholder]; index 0 means the date
		// is set, index 1 means it is not.
		birthDayList = new ArrayList<String>();
		birthDayList.add(res.birthday);
		birthDayList.add("(空)");

		// Each index starts at the last entry, the no-value choice; e.g. a four-item marital list
		// starts at 3 unless a match is found below.
		currentMaritalStatusIndex = maritalStatusList.size() - 1;
		currentWorkingAgeIndex = workingAgeList.size() - 1;
		currentEducationLevelIndex = educationLevelList.size() - 1;
		currentBirthDayIndex = birthDayList.size() - 1;

		// No break, so if a value appears twice the last matching index wins; an unmatched or null
		// value keeps the default.
		for (int i = 0; i < maritalStatusList.size(); ++i) {
			if (maritalStatusList.get(i).equals(res.relationshipStatus)) {
				currentMaritalStatusIndex = i;
			}
		}

		for (int i = 0; i < workingAgeList.size(); ++i) {
			if (workingAgeList.get(i).equals(res.workExperience)) {
				currentWorkingAgeIndex = i;
			}
		}

		for (int i = 0; i < educationLevelList.size(); ++i) {
			if (educationLevelList.get(i).equals(res.highestDegree)) {
				currentEducationLevelIndex = i;
			}
		}

		// A null isBirthdaySet counts as not set, leaving the index at 1.
		if (res.isBirthdaySet != null) {
			if (res.isBirthdaySet) {
				currentBirthDayIndex = 0;
			}
		}

		tvUserName.setText(res.userName);
		tvRegistrationDate.setText(res.registerTime);
		tvMobileNumber.setText(res.maskedMobileNumber);
		tvIdentityNumber.setText(res.maskedIdentityNumber);

		// Only the owner sees the edit icons and gets enabled text views; for anyone else the
		// icons are GONE and the texts disabled.
		if (isSelfProfile) {
			ivBirthDate.setVisibility(View.VISIBLE);
			ivMaritalStatus.setVisibility(View.VISIBLE);
			ivProfession.setVisibility(View.VISIBLE);
			ivWorkingAge.setVisibility(View.VISIBLE);
			ivEducationLevel.setVisibility(View.VISIBLE);
			ivSchool.setVisibility(View.VISIBLE);

			tvBirthDate.setEnabled(true);
			tvMaritalStatus.setEnabled(true);
			tvProfession.setEnabled(true);
			tvWorkingAge.setEnabled(true);
			tvEducationLevel.setEnabled(true);
			tvSchool.setEnabled(true);
		} else {
			ivBirthDate.setVisibility(View.GONE);
			ivMaritalStatus.setVisibility(View.GONE);
			ivProfession.setVisibility(View.GONE);
			ivWorkingAge.setVisibility(View.GONE);
			ivEducationLevel.setVisibility(View.GONE);
			ivSchool.setVisibility(View.GONE);

			tvBirthDate.setEnabled(false);
			tvMaritalStatus.setEnabled(false);
			tvProfession.setEnabled(false);
			tvWorkingAge.setEnabled(false);
			tvEducationLevel.setEnabled(false);
			tvSchool.setEnabled(false);
		}

		// The birthday is shown only when it is non-empty and the set flag is true; otherwise the
		// layout's own text stays.
		if (!isNullOrEmpty(res.birthday)) {
			if (res.isBirthdaySet != null) {
				if (res.isBirthdaySet) {
					tvBirthDate.setText(res.birthday);
				}
			}
		}
		if (!isNullOrEmpty(res.relationshipStatus)) {
			tvMaritalStatus.setText(res.relationshipStatus);
		}
		if (!isNullOrEmpty(res.occupation)) {
			tvProfession.setText(res.occupation);
		}
		if (!isNullOrEmpty(res.workExperience)) {
			tvWorkingAge.setText(res.workExperience);
		}
		if (!isNullOrEmpty(res.highestDegree)) {
			tvEducationLevel.setText(res.highestDegree);
		}
		if (!isNullOrEmpty(res.school)) {
			tvSchool.setText(res.school);
		}

		// Money totals are shown with a yuan sign in front of the value.
		tvCurrentDueTotal.setText("￥" + res.currentDueTotal);
		tvCurrentDueTimes.setText(res.currentDueTimes);
		tvOverdueDueTotal.setText("￥" + res.overdueDueTotal);
		tvOverdueDueTimes.setText(res.overdueDueTimes);
		tvOnTimeTotal.setText("￥" + res.onTimeTotal);
		tvOnTimeTimes.setText(res.onTimeTimes);
		tvOverdueTotal.setText("￥" + res.overdueTotal);
		tvOverdueTimes.setText(res.overdueTimes);
		tvOverallTotal.setText("￥" + res.overallTotal);
		tvOverallTimes.setText(res.overallTimes);

		// All six rows get the clickable background whatever the owner, but setListeners attaches
		// handlers only for the owner.
		rlBirthDate.setBackgroundResource(R.drawable.selector_clickable);
		rlMaritalStatus.setBackgroundResource(R.drawable.selector_clickable);
		rlProfession.setBackgroundResource(R.drawable.selector_clickable);
		rlWorkingAge.setBackgroundResource(R.drawable.selector_clickable);
		rlEducationLevel.setBackgroundResource(R.drawable.selector_clickable);
		rlSchool.setBackgroundResource(R.drawable.selector_clickable);
	}

	private void setListeners() {
		// Visitors' rows get no listener, so onClick can only fire on the owner's own profile.
		if (isSelfProfile) {
			rlBirthDate.setOnClickListener(this);
			rlMaritalStatus.setOnClickListener(this);
			rlProfession.setOnClickListener(this);
			rlWorkingAge.setOnClickListener(this);
			rlEducationLevel.setOnClickListener(this);
			rlSchool.setOnClickListener(this);
		}
	}

	private void sendProfileFetchRequest() {
		// Requests the profile by userId with a GET; the reply arrives at the handler set up in
		// onCreate.
		ObnovanRequest req = new ObnovanRequest().addParameter("userId", userId);
		MiaApiHelper.sendRequest(this, MiaApiRoute.PROFILE_FETCH, req, Request.Method.GET);
	}

	private boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private void jumpToEditProfile(ProfileKeyType type,
			ArrayList<String> dataList, int position) {
		// Request code 0 is used for every field, so onActivityResult tells fields apart by the
		// returned key type, not the request code.
		Intent intent = new Intent(this, EditProfileActivity.class);
		intent.putExtra(Constants.INTENT_KEY_PROFILE_KEY_TYPE, type);
		intent.putStringArrayListExtra(Constants.INTENT_KEY_PROFILE_DATA_LIST,
				dataList);
		intent.putExtra(Constants.INTENT_KEY_PROFILE_CHANGING_ITEM_CURRENT_INDEX,
				position);
		intent.putExtra(Constants.INTENT_KEY_CHANGING_ITEM_CONTENT,
				changingItemContent);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed edits are ignored and the shown profile stays as it was.
		if (resultCode == Activity.RESULT_OK) {
			ProfileKeyType type = (ProfileKeyType) data
					.getSerializableExtra(Constants.INTENT_KEY_PROFILE_KEY_TYPE);
			// A reply without a position gives -1, which dataListModifyPosition treats as "leave
			// unchanged" for list fields.
			int modifyPosition = data.getIntExtra(
					Constants.INTENT_KEY_PROFILE_CHANGE_TO_POSITION,
					NULL_LIST_CURRENT_INDEX);
			String modifyInfo = data
					.getStringExtra(Constants.INTENT_KEY_PROFILE_CHANGE_TO_CONTENT);

			changeDisplayInformation(type, modifyPosition, modifyInfo);
		}
	}

	/**
	 * Maps a chosen position onto the view: with a four-item list, position 1 shows item 1,
	 * position 3 (the last, no-value entry) clears the text, and -1 changes nothing.
	 */
	private void dataListModifyPosition(ArrayList<String> dataList,
			int modifyPosition, TextView tvElement) {
		if (modifyPosition != NULL_LIST_CURRENT_INDEX
				&& modifyPosition != (dataList.size() - 1)) {
			tvElement.setText(dataList.get(modifyPosition));
		} else if (modifyPosition == dataList.size() - 1) {
			tvElement.setText("");
		}
	}

	private void changeDisplayInformation(ProfileKeyType type,
			int modifyPosition, String modifyInfo) {
		// type must be non-null; a switch on a null enum reference throws NullPointerException.
		switch (type) {
		case IS_BIRTHDAY_SET:
			// The stored index takes the returned position even when it is -1, so the next editor
			// launch preselects -1.
			currentBirthDayIndex = modifyPosition;
			dataListModifyPosition(birthDayList, modifyPosition, tvBirthDate);
			break;

		case RELATIONSHIP_STATUS:
			currentMaritalStatusIndex = modifyPosition;
			dataListModifyPosition(maritalStatusList, modifyPosition,
					tvMaritalStatus);
			break;

		case OCCUPATION:
			// Free-text fields change only when content comes back; a null reply keeps the old
			// text.
			if (modifyInfo != null) {
				tvProfession.setText(modifyInfo);
			}
			break;

		case WORK_EXPERIENCE:
			currentWorkingAgeIndex = modifyPosition;
			dataListModifyPosition(workingAgeList, modifyPosition, tvWorkingAge);
			break;

		case HIGHEST_DEGREE:
			currentEducationLevelIndex = modifyPosition;
			dataListModifyPosition(educationLevelList, modifyPosition,
					tvEducationLevel);
			break;

		case SCHOOL:
			if(modifyInfo != null) {
				tvSchool.setText(modifyInfo);
			}
			break;
		
		default:
			Logger.getLogger().e("修改个人主页位置错误");
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_birth_date:
			jumpToEditProfile(ProfileKeyType.IS_BIRTHDAY_SET, birthDayList,
					currentBirthDayIndex);
			break;

		case R.id.rl_marital_status:
			jumpToEditProfile(ProfileKeyType.RELATIONSHIP_STATUS,
					maritalStatusList, currentMaritalStatusIndex);
			break;

		case R.id.rl_profession:
			// The current shown text is handed to the editor as the starting content for the
			// free-text field.
			changingItemContent = tvProfession.getText().toString();
			jumpToEditProfile(ProfileKeyType.OCCUPATION, NULL_LIST,
					NULL_LIST_CURRENT_INDEX);
			break;

		case R.id.rl_working_age:
			// List-edited rows pass their option list and current index, so the editor opens on
			// the selection made last time.
			jumpToEditProfile(ProfileKeyType.WORK_EXPERIENCE, workingAgeList,
					currentWorkingAgeIndex);
			break;

		case R.id.rl_education_level:
			jumpToEditProfile(ProfileKeyType.HIGHEST_DEGREE, educationLevelList,
					currentEducationLevelIndex);
			break;

		case R.id.rl_school:
			changingItemContent = tvSchool.getText().toString();
			jumpToEditProfile(ProfileKeyType.SCHOOL, NULL_LIST,
					NULL_LIST_CURRENT_INDEX);
			break;
		default:
			Logger.getLogger().e("错误的个人主页编辑位置");
		}
	}
}
