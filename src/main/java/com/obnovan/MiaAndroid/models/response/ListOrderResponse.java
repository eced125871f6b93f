/*
 * Wraps a list of orders; the list starts empty instead of null.
 */
package com.obnovan.MiaAndroid.models.response;

import java.util.ArrayList;
import java.util.List;

public class ListOrderResponse extends MiaBaseResponse {

   public List<OrderResponse> orderResponses = new ArrayList<OrderResponse>();

}
