/*
 * One operation activity shown in the feed, such as a banner with a title and action URL; its id,
 * time and enabled flag are primitives, so an unset value reads as 0 or false.
 */
package com.obnovan.MiaAndroid.models.response;

import java.io.Serializable;

public class OperationActivity extends MiaBaseResponse implements Serializable {
   public long    id;
   public String  type;
   public String  title;
   public String  actionUrl;

   public long    createTime;
   public boolean isEnabled;
   public String  bannerImageUrl;
}
