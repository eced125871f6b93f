/*
 * Feed response combining orders and operation activities in two lists that start empty, never
 * null, until reassigned.
 */
package com.obnovan.MiaAndroid.models.response;

import java.util.ArrayList;
import java.util.List;

public class ListFeedResponse extends MiaBaseResponse {

   public List<OrderResponse>     orderResponses    = new ArrayList<OrderResponse>();

   public List<OperationActivity> activityResponses = new ArrayList<OperationActivity>();
}
