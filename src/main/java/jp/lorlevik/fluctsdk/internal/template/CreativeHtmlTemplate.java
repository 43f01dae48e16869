/*
 * Renders a full HTML page for one prebuilt creative by filling placeholders in a fixed template.
 * The page sets a debug flag, inlines the MRAID script and loads an external ad script. It then
 * queues a command that enables SDK handlers, applies dlvParams, gives the creative as the group's
 * response and displays it in the unit's div. Each instance holds one creative text; render
 * supplies the rest.
 */
package jp.lorlevik.fluctsdk.internal.template;

import java.util.Locale;

import jp.lorlevik.fluctsdk.internal.ad.DlvParams;
import jp.lorlevik.fluctsdk.internal.ad.Logger;
import jp.lorlevik.fluctsdk.internal.ad.SdkConfig;

public class CreativeHtmlTemplate implements HtmlTemplate {
    public static final String tag = "b";

    /**
     * Values go in as raw text. The group id sits in single quotes, while dlvParams and the
     * creative are pasted in as JavaScript expressions, so they must already be valid literals.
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
                    "      cmd.lorlevikSDK.setResponse('${LORLEVIK_GROUP}', ${LORLEVIK_CREATIVE});" +
                    "      cmd.display('.lorlevik-unit-${LORLEVIK_UNIT}', '${LORLEVIK_UNIT}')" +
                    "    });" +
                    "  </script>" +
                    "</body>" +
                    "</html>";

    /**
     * Inserted verbatim as the second argument of setResponse.
     */
    public final String creative;

    public CreativeHtmlTemplate(String creative) {
        this.creative = creative;
    }

    @Override
    public String render(String groupId, String unitId, DlvParams dlvParams, String mraidJs, int resourceId, Logger logger) {
        final String dlvParamsText = dlvParams.toString();
        logger.debug(tag, String.format(Locale.ROOT, "DlvParams: `%s`", dlvParamsText));

        // String.replace swaps every occurrence, so the unit id fills all three of its slots, and
        // the viewport width gets resourceId as a decimal string. Each step works on the result of
        // the one before. mraidJs goes in last, so no later placeholder can rewrite text inside
        // it.
        return HTML_TEMPLATE
                .replace("${LORLEVIK_DLV_PARAMS}", dlvParamsText)
                .replace("${LORLEVIK_GROUP}", groupId)
                .replace("${LORLEVIK_UNIT}", unitId)
                .replace("${LORLEVIK_WIDTH}", String.valueOf(resourceId))
                .replace("${LORLEVIK_SDK_ISDEBUG}", SdkConfig.isDebug() ? "true" : "false")
                .replace("${LORLEVIK_CREATIVE}", creative)
                .replace("${MRAID_JS_CODE}", mraidJs);
    }
}
