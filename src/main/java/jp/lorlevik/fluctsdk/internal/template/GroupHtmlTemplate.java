/*
 * Renders an HTML page that asks the external ad script to load and display whatever the group
 * returns, instead of a prebuilt creative. It shares the page setup of the creative template but
 * ends with loadByGroupAndDisplay. That call gets the group id and a map from the unit id to the
 * unit's div selector. It holds no state, so one instance can render any group.
 */
package jp.lorlevik.fluctsdk.internal.template;

import java.util.Locale;

import jp.lorlevik.fluctsdk.internal.ad.DlvParams;
import jp.lorlevik.fluctsdk.internal.ad.Logger;
import jp.lorlevik.fluctsdk.internal.ad.SdkConfig;

public class GroupHtmlTemplate implements HtmlTemplate {
    public static final String tag = "a";

    /**
     * The unit id is pasted in unquoted as an object key, so it must be a valid JavaScript
     * property name, such as a number. The group id sits in double quotes.
     */
    private static final String HTML_TEMPLATE =
            "<!DOCTYPE html>" +
                    "<html>" +
                    "<head>" +
                    "  <meta name=\"viewport\" content=\"width=${LORLEVIK_WIDTH}, initial-scale=1.0, user-scalable=no\"/>" +
                    "</head>" +
                    "<body style=\"padding: 0; margin: 0; overflow: hidden;\">" +
                    "  <div class=\"lorlevik-unit-${LORLEVIK_UNIT}\" style=\"overflow: hidden;\"></div>" +
                    "  <script type=\"text/javascript\">" +
                    "    window.lorlevikSdkEnv = {'isDebug': ${LORLEVIK_SDK_ISDEBUG}};" +
                    "  </script>" +
                    "  <script type=\"text/javascript\">" +
                    "${MRAID_JS_CODE}" +
                    "  </script>" +
                    "  <script type=\"text/javascript\" src=\"https://scripts.example/p.js\"></script>" +
                    "  <script type=\"text/javascript\">" +
                    "    lorlevikAdScript.cmd.push(function (cmd) {" +
                    "      cmd.lorlevikSDK.enableHandlers();" +
                    "      cmd.setConfig({dlvParams: ${LORLEVIK_DLV_PARAMS}});" +
                    "      cmd.loadByGroupAndDisplay(" +
                    "        \"${LORLEVIK_GROUP}\"," +
                    "        {${LORLEVIK_UNIT}: \".lorlevik-unit-${LORLEVIK_UNIT}\"}" +
                    "      );" +
                    "    });" +
                    "  </script>" +
                    "</body>" +
                    "</html>";

    @Override
    public String render(String groupId, String unitId, DlvParams dlvParams, String mraidJs, int resourceId, Logger logger) {
        final String dlvParamsText = dlvParams.toString();
        logger.debug(tag, String.format(Locale.ROOT, "DlvParams: `%s`", dlvParamsText));

        // Every occurrence of each placeholder is replaced, so the unit id fills its three slots.
        // The viewport width gets resourceId, and mraidJs is substituted last, after all other
        // values.
        return HTML_TEMPLATE
                .replace("${LORLEVIK_DLV_PARAMS}", dlvParamsText)
                .replace("${LORLEVIK_GROUP}", groupId)
                .replace("${LORLEVIK_UNIT}", unitId)
                .replace("${LORLEVIK_WIDTH}", String.valueOf(resourceId))
                .replace("${LORLEVIK_SDK_ISDEBUG}", SdkConfig.isDebug() ? "true" : "false")
                .replace("${MRAID_JS_CODE}", mraidJs);
    }
}
