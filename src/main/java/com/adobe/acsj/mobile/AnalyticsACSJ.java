/*
 * Builds per-page analytics variables from a JSON array in the app's assets. For page IDs not
 * listed there, it makes up a page name from a configured rule or a fixed colon-joined format. The
 * singleton constructor loads the asset once through loadConfigFile and loadConfigFromStream,
 * filling a map keyed by pageID and possibly a default rule. getPageTrackValiable first looks up
 * that map, then falls back to the app_name string, the direct caller's class and method, and the
 * page ID. Read or parse failures leave the map empty or partial and raise nothing.
 */
package com.adobe.acsj.mobile;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsACSJ {
    private static final String PAGE_DEFAULT_RULE_NAME = "config.defaultPageNameRule";
    private static final String PAGE_DEFAULT_BUNDLE_NAME = "{BundleName}";
    private static final String PAGE_DEFAULT_CLASS_NAME = "{CallerClass}";
    private static final String PAGE_DEFAULT_METHOD_NAME = "{CallerMethod}";
    private static final String PAGE_DEFAULT_PAGEID_NAME = "{PageID}";

    private static final String PAGE_ID_COLMUN_NAME = "mobileapp.pageinfo.pagename";
    private static final String PAGE_ID_NAME = "pageID";
    private static final String PAGE_NAME_CONFIG = "ACSJPageNameConfig";

    private static AnalyticsACSJ sharedInstance;
    /**
     * Static and set by the constructor, so it holds the context passed to the first getInstance
     * call.
     */
    private static Context context;
    private HashMap<String, String> contextData;
    private HashMap<String, HashMap<String, String>> pageNameList;
    private String defaultPageNameRule;

	private AnalyticsACSJ(Context aContext) {
        context = aContext;
        contextData = null;
        pageNameList = null;
        defaultPageNameRule = null;
        readPageNameConfig();
    }
	
	/* 
	 * this is a synchronized getInstance method
	 */
	public synchronized static AnalyticsACSJ getInstance(Context appContext) {
        // Only the first call builds the instance and reads the config, so later contexts are
        // ignored.
        if(sharedInstance == null)
        {
            sharedInstance = new AnalyticsACSJ(appContext);
        }

		return sharedInstance;
	}

    private void readPageNameConfig()
    {
        pageNameList = new HashMap<String, HashMap<String, String>>();
        HashMap<String, String> tmpPageItem;

        try{
            // A missing asset makes this null, and the NullPointerException from length() lands in
            // the outer catch, leaving pageNameList empty.
            JSONArray array = loadConfigFile(PAGE_NAME_CONFIG + ".json");
            for(int i=0; i<array.length(); i++) {
                JSONObject pageJSON = array.getJSONObject(i);
                try{
                    String pageId = (String)pageJSON.get(PAGE_ID_NAME);

                    tmpPageItem = new HashMap<String, String>();

                    Iterator itemIterator = pageJSON.keys();
                    while(itemIterator.hasNext())
                    {
                        String itemKey = itemIterator.next().toString();
                        // Every key is copied, pageID included, with each value turned into its
                        // string form.
                        tmpPageItem.put(itemKey, pageJSON.get(itemKey).toString());
                    }
                    // A repeated pageID replaces the earlier entry.
                    pageNameList.put(pageId, tmpPageItem);
                }
                catch (Exception e)
                {
                    // An entry without a string pageID is read as the default-rule entry. If it
                    // also lacks the rule key, it is skipped.
                    if (pageJSON.has(PAGE_DEFAULT_RULE_NAME))
                        defaultPageNameRule = pageJSON.get(PAGE_DEFAULT_RULE_NAME).toString();
                }
            }
        }
        catch(Exception e){

        }
    }

    public HashMap<String, String> getPageTrackValiable(String pageId)
    {
        if(pageId ==null)
            return null;

        HashMap<String, String> deatilPageConfig = pageNameList.get(pageId);

        // The stored map itself is returned, so changes made by a caller show up in later lookups.
        if(deatilPageConfig != null)
            return deatilPageConfig;

        deatilPageConfig = new HashMap<String, String>();

        try{
            // Index 0 is this method and index 1 is its direct caller, whose names go into the
            // generated page name.
            StackTraceElement[] stack = new Throwable().getStackTrace();

            String bundleName = "";
            String callerClass = "";
            String callerMethod = "";
            String defaultPageName = "";

            // getIdentifier gives 0 when no app_name string exists, and then bundleName stays
            // empty.
            int stringId = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
            if (stringId != 0) {
                bundleName = context.getResources().getString(stringId);
            }

            // For "com.example.ui.MainActivity" this keeps "MainActivity". Nested classes keep
            // their "$" suffix, such as "MainActivity$1".
            String[] elements = stack[1].getClassName().split(Pattern.quote("."));
            callerClass = elements[elements.length - 1];
            callerMethod = stack[1].getMethodName();

            if(defaultPageNameRule != null && !defaultPageNameRule.equals(""))
            {
                // With the rule "{BundleName}/{CallerClass}/{PageID}", bundle "Shop", caller
                // "MainActivity" and page "home", the result is "Shop/MainActivity/home".
                // Placeholders missing from the rule are skipped, and a value holding a later
                // placeholder gets replaced by the later steps.
                defaultPageName = defaultPageNameRule.replace(PAGE_DEFAULT_BUNDLE_NAME, bundleName);
                defaultPageName = defaultPageName.replace(PAGE_DEFAULT_CLASS_NAME, callerClass);
                defaultPageName = defaultPageName.replace(PAGE_DEFAULT_METHOD_NAME, callerMethod);
                defaultPageName = defaultPageName.replace(PAGE_DEFAULT_PAGEID_NAME, pageId);

                deatilPageConfig.put(PAGE_ID_NAME, pageId);
                deatilPageConfig.put(PAGE_ID_COLMUN_NAME, defaultPageName);
            }
            else
            {
                // With no usable rule, the same inputs plus method "onCreate" give
                // "Shop:MainActivity:onCreate:home".
                defaultPageName = bundleName + ":" + callerClass + ":" + callerMethod + ":" + pageId;
                deatilPageConfig.put(PAGE_ID_NAME, pageId);
                deatilPageConfig.put(PAGE_ID_COLMUN_NAME, defaultPageName);
            }

        }
        catch (Exception e)
        {

        }

        // If an exception stopped the build, this map may be empty.
        return deatilPageConfig;
    }



    private JSONArray loadConfigFile(String mConfigFile) {
        try {
            Resources resources = context.getResources();
            // Returning null here leads readPageNameConfig to an empty page map.
            if (resources == null) return null;
            AssetManager assetManager = resources.getAssets();
            if (assetManager == null)return null;
            InputStream configFileInputStream = assetManager.open(mConfigFile);
            return loadConfigFromStream(configFileInputStream);
        } catch (Exception e) {

        }
        return null;
    }

    private JSONArray loadConfigFromStream(InputStream stream) throws JSONException, IOException {
        if (stream == null) return null;
        String file = null;
        JSONArray  config = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reads the whole stream in 4096-byte chunks before decoding it as UTF-8.
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }

            file = new String(out.toByteArray(), "UTF-8");

            // The top level must be a JSON array. If parsing fails, config stays null.
            config = new JSONArray(file);
        }
        catch (Exception ex)
        {

        }
        finally {
            try{
                // Closes the stream whether or not reading and parsing succeeded.
                stream.close();
            }catch (Exception ex){

            }
        }
        return config;
    }
}
