/*
 * Renders request data and MRAID script text into a complete HTML page string.
 */
package jp.lorlevik.fluctsdk.internal.template;

import jp.lorlevik.fluctsdk.internal.ad.DlvParams;
import jp.lorlevik.fluctsdk.internal.ad.Logger;

public interface HtmlTemplate {
    String render(String groupId, String unitId, DlvParams dlvParams, String mraidJs, int resourceId, Logger logger);
}
