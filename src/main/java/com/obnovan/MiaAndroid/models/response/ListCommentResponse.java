/*
 * Wraps a list of comments; it starts as an empty list rather than null.
 */
package com.obnovan.MiaAndroid.models.response;

import java.util.ArrayList;

public class ListCommentResponse extends MiaBaseResponse {

   public ArrayList<CommentResponse> commentResponses = new ArrayList<CommentResponse>();
}
