/*
 * Shows and edits the comment thread of one loan request, whose id comes from the launching Intent
 * and whose LoanRequest is looked up in MiaApplication.userSession. onResume fetches the list
 * through MiaApiHelper, and each reply comes back to the Handler built in setMessageHandler, which
 * routes it by MiaApiRoute id to a process method that parses the JSON with Gson. The comments
 * field is the same ArrayList the CommentListAdapter reads, so every process method edits it in
 * place, refreshes the header count and then calls notifyDataSetChanged. Tapping one's own comment
 * asks to delete it, tapping anyone else's switches the input box to reply mode, and the publish
 * button posts the new comment.
 */
package com.obnovan.MiaAndroid.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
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
import com.obnovan.MiaAndroid.models.InputCheckItem;
import com.obnovan.MiaAndroid.models.InputChecker;
import com.obnovan.MiaAndroid.models.LoanRequest;
import com.obnovan.MiaAndroid.models.request.ObnovanRequest;
import com.obnovan.MiaAndroid.models.response.CommentResponse;
import com.obnovan.MiaAndroid.models.response.ListCommentResponse;
import com.obnovan.MiaAndroid.models.response.MiaResponseCode;
import com.obnovan.MiaAndroid.resources.CommentItemView;

import java.util.ArrayList;

public class CommentsActivity extends MiaBaseActivity implements View.OnClickListener {

	private LoanRequest loanRequest;
	private String loanRequestId;

	/**
	 * Shared by reference with commentListAdapter; it is only ever mutated in place (clear,
	 * addAll, add, remove) and never reassigned, so the adapter always sees the current contents.
	 */
	private ArrayList<CommentResponse> comments = new ArrayList<CommentResponse>();
    /**
     * List header rather than part of the layout; it occupies ListView position 0, so comment i
     * appears at position i + 1.
     */
    private TextView tvNumberOfComments;
    private ListView lvComments;
    private CommentListAdapter commentListAdapter;
    // 当前正在回复的评论commentId，默认是null
    private Long currentlyReplying;
    // 当前正在删除的评论的位置
    private int currentDeleting = -1;

    // 输入框
    private EditText etInputComment;

    // 评论按钮
    private ImageButton ibPublishComment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_comments);

		// When the id is missing or unknown, no views, listeners, checker or handler are set up,
		// leaving only the bare layout; onResume relies on the null handler to skip fetching.
		if (this.getIntents()) {
            this.initViews();
            this.initCommentList();
            this.addCheckItems();
            this.setMessageHandler();
            
            this.setOnClickListener();
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // Runs every time the screen comes back to the foreground, so the list is reloaded each
        // time. The handler closes the loading dialog when the response arrives; without a loan
        // request onCreate set no handler, so nothing is fetched.
        if (this.handler != null) {
            showLoadingDialog();
            sendCommentFetchRequest();
        }
	}

	/**
	 * Returns true only when the Intent carries a non-empty loan request id and the session finds
	 * a LoanRequest for it; both are kept for the requests and the count updates below.
	 */
	private boolean getIntents() {
		this.loanRequestId = this.getIntent().getStringExtra(Constants.INTENT_KEY_LOAN_REQUEST_ID);

		if (this.loanRequestId == null || this.loanRequestId.isEmpty()) {
			Logger.getLogger().e("loanRequestId 为空");
			return false;
		}
		else {
			this.loanRequest = MiaApplication.userSession.findLoanRequestById(this.loanRequestId);
			if (this.loanRequest == null) {
				Logger.getLogger().e("loanRequest 查找失败，id=" + this.loanRequestId);
				return false;
			}
			else {
				return true;
			}
		}
	}

	private void initViews() {
        // Built in code because it is added as a ListView header, and header rows need
        // AbsListView.LayoutParams, which is why those are set below instead of generic ones.
        this.tvNumberOfComments = new TextView(this);
        this.lvComments = (ListView) findViewById(R.id.lv_comments);
        this.etInputComment = (EditText) findViewById(R.id.et_input_comment);
        this.ibPublishComment = (ImageButton) findViewById(R.id.iv_publish_comment);

        this.tvNumberOfComments.setGravity(Gravity.CENTER);
        this.tvNumberOfComments.setPadding(10, 10, 10, 10);
        this.tvNumberOfComments.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
	}

    private void setCommentCounts() {
        // Shows the size of the local list, so it has to be called after every change to comments.
        this.tvNumberOfComments.setText(this.comments.size() + "条评论");
    }

	private void initCommentList() {
        // The header is added before setAdapter, the order older Android versions require; the
        // ListView then wraps the adapter, shifting every item position by one.
        this.lvComments.addHeaderView(this.tvNumberOfComments);
        this.commentListAdapter = new CommentListAdapter(this.comments, this);
        this.lvComments.setAdapter(this.commentListAdapter);
        
        this.lvComments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
                // 第一个是评论数表头，跳过
                if (position != 0) {
                    // The parent's adapter is the header-aware wrapper, so the raw position maps
                    // to the right comment without subtracting the header.
                    CommentResponse comment = (CommentResponse) parent.getAdapter().getItem(position);
                    // Comments whose userId matches the session user lead to deletion; any other
                    // comment starts a reply, storing the id argument, which getItemId makes the
                    // commentId, so the next publish sends it as replyCommentId.
                    if (comment.userId.equals(MiaApplication.userSession.userId)) {
                        // 自己的评论
                        showConfirmDeleteCommentDialog(comment.commentId);
                        // Converts list position to comments index by skipping the header: tapping
                        // the third comment gives position 3 and index 2. The dialog does not
                        // block, so this runs before the user answers, and the delete response
                        // reads it later.
                        currentDeleting = position - 1;
                    }
                    else {
                        // 别人的评论
                        currentlyReplying = id;
                        etInputComment.requestFocus();
                        showSoftInput(etInputComment);
                        etInputComment.setHint("回复" + comment.userName + ": ");
                    }
                }
            }
        });
    }
	
	private void addCheckItems() {
		this.inputChecker = new InputChecker()
			.addCheckItem(new InputCheckItem(this.etInputComment, InputCheckItem.InputType.COMMENT));
	}
    
    private void setOnClickListener() {
        this.ibPublishComment.setOnClickListener(this);
    }

	public void setMessageHandler() {
		// Every API reply for this screen arrives here with msg.what set to the route id; each
		// known route first closes the loading dialog opened before its request was sent.
		this.handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

                if (msg.what == MiaApiRoute.COMMENT_FETCH.id) {
                    // 评论获取
                    dismissLoadingDialog();
                    processCommentFetchResponse(msg);
                }
                else if (msg.what == MiaApiRoute.COMMENT_CREATE.id) {
                    // 评论创建
                    dismissLoadingDialog();
                    processCommentCreateResponse(msg);
                }
                else if (msg.what == MiaApiRoute.COMMENT_DELETE.id) {
                    // 评论删除
                    dismissLoadingDialog();
                    processCommentDeleteResponse(msg);
                }
                else {
                    // 未知消息
                    Logger.getLogger().w("未知消息：" + msg.toString());
                }
			}
		};
	}

    private void processCommentFetchResponse(Message msg) {
        // arg1 tells whether the call produced a normal response; anything else is only logged,
        // with the loading dialog already closed.
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE){
            ListCommentResponse response = new Gson().fromJson(msg.obj.toString(),
                    ListCommentResponse.class);
            if (response.status.code == MiaResponseCode.COMMON_SUCCESS.code) {
                // 请求成功
                this.comments.clear();
                this.comments.addAll(response.commentResponses);
                // Keeps the loan request's count equal to the number of comments the server
                // returned.
                this.loanRequest.commentCount = this.comments.size();
                this.setCommentCounts();
                this.commentListAdapter.notifyDataSetChanged();
            }
            else {
                // 服务器返回错误
                Logger.getLogger().d(response.status.code + "," + response.status.detail);
                MiaCommon.showAlertDialog(response.status.detail, this);
            }
        }
        else {
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

    private void processCommentCreateResponse(Message msg) {
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE){
            CommentResponse response = new Gson().fromJson(msg.obj.toString(),
                    CommentResponse.class);
            if (response.status.code == MiaResponseCode.COMMON_SUCCESS.code) {
                // 请求成功
                this.comments.add(response);
                // The created comment is appended locally instead of refetching, and the count is
                // incremented to match.
                this.loanRequest.commentCount++;
                this.setCommentCounts();
                this.commentListAdapter.notifyDataSetChanged();
                // Scrolls to the new last row; the header count offsets the index, e.g. with 5
                // comments and one header the selection is position 5.
                this.lvComments.setSelection(this.comments.size() - 1 + this.lvComments.getHeaderViewsCount());
                this.etInputComment.setText("");
                // Leaves reply mode so the next comment is top-level again, and restores the
                // default hint.
                this.currentlyReplying = null;
                this.etInputComment.setHint("写评论");
            }
            else {
                // 服务器返回错误
                Logger.getLogger().d(response.status.code + "," + response.status.detail);
                MiaCommon.showAlertDialog(response.status.detail, this);
            }
        }
        else {
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

    private void processCommentDeleteResponse(Message msg) {
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE){
            CommentResponse response = new Gson().fromJson(msg.obj.toString(),
                    CommentResponse.class);
            if (response.status.code == MiaResponseCode.COMMON_SUCCESS.code) {
                // 请求成功
                if (this.currentDeleting >= 0 && this.currentDeleting < this.comments.size()) {
                    this.comments.remove(this.currentDeleting);
                    this.loanRequest.commentCount--;
                    this.setCommentCounts();
                    this.commentListAdapter.notifyDataSetChanged();
                }
                else {
                    Logger.getLogger().e("当前删除的位置错误 currentDeleting=" + this.currentDeleting
                            + ", comments size=" + this.comments.size());
                }
            }
            else {
                // 服务器返回错误
                Logger.getLogger().e(response.status.code + "," + response.status.detail);
                MiaCommon.showAlertDialog(response.status.detail, this);
            }
        }
        else {
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_publish_comment:
			// 点击评论按钮
			if (this.allFieldsAreValid()) {
                this.hideSoftInput();
                showLoadingDialog();
                sendCommentCreateRequest();
            }
			break;
		default:
			break;
		}		
	}

	private void sendCommentFetchRequest() {
		ObnovanRequest request = new ObnovanRequest()
			.addParameter("orderId", this.loanRequestId);
		MiaApiHelper.sendRequest(this, MiaApiRoute.COMMENT_FETCH, request, Request.Method.GET);
    }

    private void sendCommentCreateRequest() {
        // replyCommentId is the tapped comment's id in reply mode and an empty string otherwise;
        // comments are always posted as non-anonymous.
        ObnovanRequest request = new ObnovanRequest()
            .addParameter("orderId", this.loanRequestId)
            .addParameter("replyCommentId", this.currentlyReplying != null ?
                    (Object) this.currentlyReplying : "")
            .addParameter("content", this.etInputComment.getText().toString())
            .addParameter("isAnonymous", false);
        MiaApiHelper.sendRequest(this, MiaApiRoute.COMMENT_CREATE, request, Request.Method.POST);
    }

    private void sendCommentDeleteRequest(String commentId) {
        ObnovanRequest request = new ObnovanRequest()
            .addParameter("commentId", commentId);
        MiaApiHelper.sendRequest(this, MiaApiRoute.COMMENT_DELETE, request, Request.Method.POST);
    }

    // 确认删除评论对话框
    private void showConfirmDeleteCommentDialog(final Long commentId) {
        // Only the positive button sends the delete request; cancelling resets currentDeleting so
        // a later response cannot act on a stale index.
        new AlertDialog.Builder(this).setTitle("删除评论")
            .setIcon(getResources().getDrawable(R.drawable.q_sign_warning))
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    showLoadingDialog();
                    sendCommentDeleteRequest(commentId.toString());
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                currentDeleting = -1;
            }
        }).show();
    }

	private class CommentListAdapter extends BaseAdapter {
		private ArrayList<CommentResponse> comments;
		private Context context;

		public CommentListAdapter(ArrayList<CommentResponse> comments, Context context) {
			this.comments = comments;
			this.context = context;
		}

		@Override
		public int getCount() {
			// Treats a null list as empty.
			return this.comments != null ? this.comments.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return this.comments.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The comment id doubles as the item id, which onItemClick receives as its id argument
			// when starting a reply.
			return this.comments.get(position).commentId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates only when the ListView offers no recycled row; recycled rows are refilled
			// with this position's comment below.
			if (convertView == null) {
				convertView = LayoutInflater.from(this.context).inflate(R.layout.layout_comment_list_item, null);
			}
			CommentItemView commentItemView = (CommentItemView) convertView.findViewById(R.id.civ_comment);
			CommentResponse comment = this.comments.get(position);
			commentItemView.fillViewData(comment);
			return convertView;
		}
		
	}

}
