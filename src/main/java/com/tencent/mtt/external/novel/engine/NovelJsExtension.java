/*
 * Bridges JavaScript calls from a novel web page or native novel page into the browser. ReqBrowser
 * takes a command name, a JSON argument string and a callback function name, drops exact repeats
 * seen within one second, and posts the call to a main-looper Handler that runs handleRequest.
 * handleRequest parses the JSON and performs the command's side effect, such as opening books or
 * pages, shelf changes, offline or epub downloads, payment, login or sharing. It then builds a
 * reply with buildCommandResult and hands it to sendResultToJs, which loads a javascript: URL into
 * the native page when mCpId is zero and into the web view otherwise. Later outcomes arrive
 * through the login, offline and epub listener callbacks, and destroy unregisters those listeners.
 */
package com.tencent.mtt.external.novel.engine;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.tencent.common.utils.LogUtils;
import com.tencent.common.utils.StringUtils;
import com.tencent.common.utils.UrlUtils;
import com.tencent.mtt.MainActivity;
import com.tencent.mtt.QbActivityBase;
import com.tencent.mtt.base.account.AccountInfo;
import com.tencent.mtt.base.account.AccountService;
import com.tencent.mtt.base.functionwindow.FunctionWindowManager;
import com.tencent.mtt.base.nativepage.NativeContainer;
import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.base.ui.MttToaster;
import com.tencent.mtt.base.wup.GuidManager;
import com.tencent.mtt.browser.account.AccountTokenRefresher;
import com.tencent.mtt.browser.account.callback.IAccountRefreshCallback;
import com.tencent.mtt.browser.engine.BrowserEngine;
import com.tencent.mtt.browser.engine.WebEngine;
import com.tencent.mtt.browser.share.ShareBundle;
import com.tencent.mtt.browser.window.BrowserPage;
import com.tencent.mtt.browser.window.UrlParams;
import com.tencent.mtt.external.novel.base.data.NovelActionRecorder;
import com.tencent.mtt.external.novel.base.data.NovelBookData;
import com.tencent.mtt.external.novel.base.engine.NovelEpubHelper;
import com.tencent.mtt.external.novel.base.engine.NovelJsExtensionBase;
import com.tencent.mtt.external.novel.base.engine.offline.OfflineController;
import com.tencent.mtt.external.novel.base.offline.OfflineTask;
import com.tencent.mtt.external.novel.base.outhost.NovelActivityBase;
import com.tencent.mtt.external.novel.shelf.NovelContainer;
import com.tencent.mtt.external.novel.shelf.NovelPersonCenterPage;
import com.tencent.mtt.external.novel.base.ui.NovelPage;
import com.tencent.mtt.external.novel.inhost.NovelActivityInterface;
import com.tencent.mtt.external.novel.inhost.base.NovelBookInfo;
import com.tencent.mtt.external.novel.inhost.base.NovelProxyActivity;
import com.tencent.mtt.external.novel.inhost.base.NovelUrlChannelUtils;
import com.tencent.mtt.external.novel.outhost.NovelActivityImpl;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;
import com.tencent.mtt.external.res.NovelIntegers;
import com.tencent.mtt.external.res.NovelStrings;
import com.tencent.smtt.export.internal.interfaces.IX5WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这个类用于实现小说引擎的Js接口
 */
public class NovelJsExtension extends NovelJsExtensionBase implements AccountService.LoginListener,
        OfflineController.OfflineListener, NovelEpubHelper.EpubListener {
    /**
     * Callback target when not in native mode; it is set by the web-view constructor or by
     * setJsClient.
     */
    IX5WebView webView = null;
    // 防止快速点击引起重复跳转
    long lastOpenBookTime = 0;
    /**
     * Created by initHandler in every constructor; ReqBrowser sends every accepted call through
     * it, so it must exist before the first JavaScript call.
     */
    Handler handler = null;
    // 获取acount函数用到
    public Map<String, String> mNovelCommand = new HashMap<String, String>();

    /**
     * The book from the last offlinebook command that reached the page branch; onOfflineUnsupport
     * starts the offline task for this object.
     */
    NovelBookInfo pendingBook = null;

    /**
     * Each entry is {Long timestamp, command, json, function}, with null or empty strings stored
     * as "". Entries are pruned once they are 1000 ms old, so the list only holds requests from
     * the last second.
     */
    LinkedList<Object[]> recentRequests = new LinkedList<Object[]>();

    /**
     * Registers for login events so that onLoginSuccess can answer pending "login" commands. No
     * host page or web view is attached here, so one must be set before a callback is sent.
     */
    public NovelJsExtension() {
        super();
        initHandler();
        AccountService.getInstance().addLoginListener(this);
    }

    /**
     * Native-page host: when type is 0, isNativeMode is true and results are loaded into
     * novelPage.
     */
    public NovelJsExtension(NovelPage novelPage, int type) {
        mNovelPage = novelPage;
        mCpId = type;
        initHandler();
        AccountService.getInstance().addLoginListener(this);
    }

    /**
     * Web-view host: results go to novelView unless type is 0 and a native page has also been set.
     */
    public NovelJsExtension(IX5WebView novelView, int type) {
        webView = novelView;
        mCpId = type;
        initHandler();
        AccountService.getInstance().addLoginListener(this);
    }

    /**
     * JavaScript bridge calls may arrive on a thread other than the main one, so this method only
     * filters repeats and posts the real work to the main-looper handler.
     */
    @JavascriptInterface
    public void ReqBrowser(String sCommand, String jsonString, String functionString) {
        LogUtils.t("NovelJsExtension", "ReqBrowser sCommand:" + sCommand);

        // 防止重复点击
        boolean bCanRun = true;
        // Empty and null arguments are normalised to "" so that the equals comparison below never
        // sees null and treats null and "" as the same request.
        long curTime = System.currentTimeMillis();
        Object[] request = new Object[4];
        request[0] = curTime;
        request[1] = TextUtils.isEmpty(sCommand) ? "" : sCommand;
        request[2] = TextUtils.isEmpty(jsonString) ? "" : jsonString;
        request[3] = TextUtils.isEmpty(functionString) ? "" : functionString;

        // A single pass does two things: it removes stale entries and looks for an identical one.
        // Example: the same command, JSON and callback arrive at t=0 and t=600 ms, so the second
        // is dropped. At t=1100 ms the t=0 entry is at least 1000 ms old, is removed, and the call
        // runs.
        Iterator<Object[]> it = recentRequests.iterator();
        while (it.hasNext()) {
            Object[] pre_request = it.next();
            if (curTime - (Long) pre_request[0] >= 1000) {
                it.remove();
                continue;
            }
            boolean same = true;
            // Compares slots 1 to 3 (command, JSON, callback) and stops after the first mismatch.
            // The timestamp in slot 0 is not compared.
            for (int i = 1; i < pre_request.length; i++) {
                if (!same) break;
                same = pre_request[i].equals(request[i]);
            }
            if (same) {
                bCanRun = false;
                break;
            }
        }
        // Only accepted calls are recorded, so a dropped duplicate does not extend the one-second
        // window. The window is measured from the last call that actually ran.
        if (bCanRun) recentRequests.addLast(request);
        else return;

        // Message what = 0 carries the original arguments, not the normalised ones, to
        // handleMessage.
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putString("sCommand", sCommand);
        data.putString("jsonString", jsonString);
        data.putString("functionString", functionString);
        msg.setData(data);
        msg.what = 0;
        handler.sendMessage(msg);
    }

    /**
     * Invokes the page's callback with the result object. An empty callback name or a null result
     * sends nothing, which is how commands without a reply stay silent.
     */
    void sendResultToJs(String functionString, JSONObject result) {
        String str = null;

        if (TextUtils.isEmpty(functionString) || result == null) {
            return;
        }

        try {
            // If the engine accepts object arguments, the JSON text is passed as an object
            // literal: callback cb with {"rtncode":"0"} gives
            // javascript:(cb.call(this,{"rtncode":"0"})). Otherwise the JSON becomes a string
            // literal, giving javascript:(cb.call(this,"{\"rtncode\":\"0\"}")).
            if (WebEngine.getInstance().supportsObjectArgs()) // 内核支持时直接传入JSON对象，否则传入转义后的字符串
            {
                str = "javascript:(" + functionString + ".call(this," + result.toString() + "))";
            } else {
                // Backslashes are doubled before quotes are escaped. Reversing the order would
                // double the backslashes just added for the quotes and break the string literal.
                String params = result.toString().replace("\\", "\\\\").replace("\"", "\\\"");
                str = "javascript:(" + functionString + ".call(this,\"" + params + "\"))";

            }
            LogUtils.t("NovelJsExtension", " result callback = " + functionString);
            // Native mode with a page loads into the page, and every other case loads into
            // webView. Any exception is swallowed, so a failed load silently loses the reply.
            if (isNativeMode() && mNovelPage != null) {
                mNovelPage.loadUrl(str);
            } else {
                webView.loadUrl(str);
            }
        } catch (Exception e) {

        }

    }

    // 执行登录，登录成功后走登录回调，把结果传给页面
    private void startLogin(String functionString) {
        // Opens function window 106 with a bundle marking the login as coming from the novel
        // module. The reply is sent later by onLoginSuccess.
        Bundle bundle = new Bundle();
        bundle.putInt(ResourceUtils.getString(NovelStrings.login_bundle_key),
                ResourceUtils.getInteger(NovelIntegers.login_from_novel));
        FunctionWindowManager.getInstance().startFunctionWindow(106, bundle);
        // Keyed by the callback name, so repeated login calls with the same callback collapse into
        // one pending entry, answered once.
        mNovelCommand.put(functionString, "login");
    }

    // 书城模式下取页面url中"#"之后的部分作为渠道
    private String getContentChannel() {
        String channel = null;
        if (isNativeMode()) {
            if (mNovelPage != null) {
                String url = mNovelPage.getPageUrl();
                if (!TextUtils.isEmpty(url) && url.contains("#")) {
                    int index = url.indexOf("#");
                    if (index < url.length()) {
                        channel = url.substring(index + 1);
                    }
                } else {
                    channel = url;
                }
            }
        } else if (webView != null) {
            channel = webView.getUrl();
        }
        return channel;
    }

    /**
     * Returns mCpId, first correcting it to 0 when the web view's host equals the host of
     * urlConfig.getUrl(1), compared ignoring case. The correction is written back into mCpId, so
     * isNativeMode and every later call see native mode until setJsClient resets it.
     */
    int getCpId() {
        if (mCpId != 0 && webView != null) {
            String url = webView.getUrl();
            if (!TextUtils.isEmpty(url)) {
                String cpHost = UrlUtils.getHost(url);
                String bookShelfHost = UrlUtils.getHost(NovelInterfaceImpl.getInstance().sContext.urlConfig.getUrl(1));
                if (!TextUtils.isEmpty(cpHost) && StringUtils.isStringEqualsIgnoreCase(cpHost, bookShelfHost)) {
                    LogUtils.t("NovelJsExtension", "矫正cpid为'0:书城'");
                    mCpId = 0;
                }
            }
        }
        return mCpId;
    }

    /**
     * 如果明确包含cpid字段以json为准，否则以传统方式推断
     */
    int getCpIdFromJson(JSONObject json) {
        // An explicit cpid in the JSON wins, except when it is 0 while the host cpid is non-zero.
        // Example: host 5 with JSON 0 gives 5, JSON 7 gives 7, and a missing or non-numeric cpid
        // gives 5. Any exception, including a null json, falls back to getCpId.
        try {
            if (json.has("cpid")) {
                // 如果json字段指明了cpid，以json字段为准
                int jsonCpId = json.getInt("cpid");
                // getCpId may also reset mCpId to 0 here as a side effect, before the comparison
                // is made.
                if (getCpId() != 0 && jsonCpId == 0) {
                    //如果json中cpid值为0，而传入cpid为非0，则以传入为准
                    return getCpId();
                } else {
                    return jsonCpId;
                }
            }
        } catch (Exception ex) {
        }
        return getCpId();
    }

    /**
     * Copies page field names onto the reader's book_* bundle keys, only for keys that are
     * present. A null object gives an empty bundle. A conversion failure, such as a non-numeric
     * finish, stops the copying and returns the keys already copied.
     */
    public static Bundle json2Bundle(JSONObject bookJsonObj) {
        Bundle bookBundle = new Bundle();
        if (bookJsonObj != null) {
            try {

                if (bookJsonObj.has("bookid"))
                    bookBundle.putString("book_id",
                            bookJsonObj.getString("bookid"));// 用户所在的小说app用此书的id
                if (bookJsonObj.has("booktitle"))
                    bookBundle.putString("book_title",
                            bookJsonObj.getString("booktitle"));// 小说名称
                if (bookJsonObj.has("owner"))
                    bookBundle.putString("book_author_name",
                            bookJsonObj.getString("owner"));// 作者名称
                if (bookJsonObj.has("finish"))
                    bookBundle.putInt("book_is_finish",
                            bookJsonObj.getInt("finish"));// 图书连载状态 0,连载 1,完结
                if (bookJsonObj.has("bookpicurl"))
                    bookBundle.putString("book_thumbnail_url",
                            bookJsonObj.getString("bookpicurl"));// 小说封面地址
                if (bookJsonObj.has("lastserialname"))
                    bookBundle.putString("book_last_serial_name",
                            bookJsonObj.getString("lastserialname"));// 小说最新章节名称
                if (bookJsonObj.has("serialid"))
                    bookBundle.putInt("book_serial_id",
                            bookJsonObj.getInt("serialid"));// 本追读章节id
            } catch (JSONException e) {
            }
        }
        return bookBundle;
    }

    public void initHandler() {
        // Bound to the main looper, so handleRequest and all UI work it triggers run on the main
        // thread in the order the calls were accepted.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        Bundle  data = msg.getData();
                        String sCommand = data.getString("sCommand");
                        String jsonString = data.getString("jsonString");
                        String functionString = data.getString("functionString");
                        handleRequest(sCommand, jsonString, functionString);
                        break;
                    default:
                        break;
                }

            }
        };
    }

    /**
     * Builds the reply only for query commands: getofflineprogress, getuserbookshelf,
     * isNativemode, getbookshelf, getuserinfo, getrecentopenbook and isinbookshelf. Every other
     * command returns null, so no reply is sent. The incoming bStatus is overwritten by each query
     * branch, and for every non-null result it becomes rtncode.
     */
    private JSONObject buildCommandResult(String sCommand, String jsonString, JSONObject jsonObj, boolean bStatus) {
        JSONObject result = null;
        if (sCommand == null)
            return result;

        if (sCommand.equalsIgnoreCase("getofflineprogress")) {
            // 获取离线下载进度接口
            // {
            // 通用部分解释:
            // rtncode => 结果码 0 成功 -1 失败, 必回
            // bookid => ebook离线下载书的bookid（书籍ID）必回
            // offlineprogress => 离线下载进度（0~100%)
            // finishrate => 完成度
            // serialid => 下载完毕的最新章节id
            // offlinestatus => 0：未下载 1：下载中 2：暂停 3：完成
            // }

            do {
                try {
                    result = new JSONObject();
                    String id = "";
                    // bookid must be numeric; it is read as an int and then turned back into a
                    // string for the lookups and the reply.
                    if (jsonObj != null)
                        id = "" + jsonObj.getInt("bookid");
                    NovelBookInfo bookInfo = NovelDataManager
                            .getInstance().getNovelInfo(id,
                                    2, getCpId());
                    int offlineProgress = NovelOfflineManager
                            .getInstance().getOfflineProgress(id, bookInfo);

                    // finishrate repeats the offline progress value. offlinestatus and serialid
                    // fall back to 0 when the book or its offline task is unknown.
                    result.put("offlineprogress", offlineProgress);
                    result.put("finishrate", offlineProgress);// 完成度暂以离线下载进度为准
                    if (bookInfo != null) {
                        result.put("serialid", bookInfo.getSerialId());

                        OfflineTask task = NovelOfflineManager
                                .getInstance().getTaskInfo(id);
                        if (task != null) {
                            result.put("offlinestatus", task.status);
                        } else {
                            result.put("offlinestatus", 0);
                        }
                    } else {
                        result.put("serialid", 0);
                        result.put("offlinestatus", 0);
                    }
                    result.put("bookid", id);
                    bStatus = true;
                } catch (JSONException e) {
                    bStatus = false;
                }
            } while (false);

        } else if (sCommand.equalsIgnoreCase("getuserbookshelf")) {
            // 获取当前QB用户阅读的小说id列表
            // {
            // 通用部分解释:
            // rtncode => 结果码 0 成功 -1 失败, 必回
            // bookshelf => QB所有阅读的小说ID列表（小说ID之间用“|”分割）必回
            // }
            result = new JSONObject();
            ArrayList<NovelBookInfo> shelfInfo = NovelDataManager
                    .getInstance().getShelfBooks(0);
            String booksInfo = "";
            if (shelfInfo != null) {
                Iterator it = shelfInfo.iterator();
                while (it.hasNext()) {
                    NovelBookInfo bookI = (NovelBookInfo) (it.next());
                    // Joins ids with a trailing separator: books "12" and "34" give "12|34|", and
                    // an empty or missing shelf gives "".
                    booksInfo += bookI.bookId + '|';
                }
            }
            try {
                result.put("bookshelf", booksInfo);
                bStatus = true;
            } catch (JSONException e) {
                bStatus = false;
            }
        } else if (sCommand.equalsIgnoreCase("isNativemode")) {
            // Reports mCpId == 0 as it stands at the time of the call, after any correction made
            // by getCpId.
            result = new JSONObject();
            try {
                result.put("isNative", isNativeMode());
                bStatus = true;
            } catch (JSONException e) {
                bStatus = false;
            }
        } else if (sCommand.equalsIgnoreCase("getbookshelf")) {
            // 获取当前QB用户书架上的书
            // {
            // 通用部分解释:
            // rtncode => 结果码 0 成功 -1 失败, 必回
            // bookshelf => 书籍数组，每项含bookid、readtime、readchapterid
            // }
            result = new JSONObject();
            // Each array element carries bookid, readtime and readchapterid taken from the shelf
            // record.
            JSONArray booksInfo = new JSONArray();
            try {
                ArrayList<NovelBookInfo> shelfInfo = NovelDataManager
                        .getInstance().getShelfBooks(0);

                if (shelfInfo != null) {
                    Iterator it = shelfInfo.iterator();
                    while (it.hasNext()) {
                        NovelBookInfo bookI = (NovelBookInfo) (it.next());
                        JSONObject bookJson = new JSONObject();
                        bookJson.put("bookid", bookI.bookId);
                        NovelDataManager
                                .getInstance().getNovelInfo(bookI.bookId, 2, getCpId());
                        bookJson.put("readtime", bookI.readTime);
                        bookJson.put("readchapterid", bookI.readChapterId);
                        booksInfo.put(bookJson);
                    }
                }

                result.put("bookshelf", booksInfo);
                bStatus = true;
            } catch (JSONException e) {
                bStatus = false;
            }
        } else if (sCommand.equalsIgnoreCase("getuserinfo")) {
            // 获取QB的当前用户信息，传递给CP
            // {
            // 通用部分解释:
            // rtncode => 结果码 0 成功 -1 失败, 必回
            // guid => QB用户的GUID
            // account => QB用户的QQ或微信号
            // sid => 连接当前用户账户的sid（非登陆成功sid）
            // skey => 连接当前用户账户的skey
            // }
            result = new JSONObject();
            // The reply combines the device GUID with the current account's id, sid and skey.
            AccountInfo info = AccountService.getInstance().getCurrentAccount();
            String guid = GuidManager.getInstance().getGuid();
            String sid = info.getSid();
            String account = info.getQQorWxId();
            String skey = info.skey;

            try {
                result.put("guid", guid);
                result.put("account", account);
                result.put("sid", sid);
                result.put("skey", skey);
                bStatus = true;
            } catch (JSONException e) {
                bStatus = false;
            }
        } else if (sCommand.equalsIgnoreCase("getrecentopenbook")) {
            // 获取最近一次打开的书
            // {
            // 通用部分解释:
            // rtncode => 结果码 0 成功 -1 失败, 必回
            // bookid => 书籍ID 必回
            // owner => 作者
            // booktitle => 书名
            // }

            result = new JSONObject();
            ArrayList<NovelBookInfo> shelfInfo = NovelDataManager
                    .getInstance().getRecentOpenBooks(getCpId());
            // Only the first book in the recent list is reported. An empty or missing list gives
            // rtncode -1 and no book fields.
            if (shelfInfo != null && shelfInfo.size() > 0) {
                NovelBookInfo bookInfo = shelfInfo.get(0);
                try {
                    result.put("bookid", bookInfo.bookId);
                    result.put("owner", bookInfo.author);
                    result.put("booktitle", bookInfo.bookTitle);
                    bStatus = true;
                } catch (JSONException e) {
                    bStatus = false;
                }
            } else {
                bStatus = false;
            }
        } else if (sCommand.equalsIgnoreCase("isinbookshelf")) {
            // 是否在书架
            result = new JSONObject();
            do {
                try {
                    if (jsonObj != null) {
                        bStatus = true;
                        // The book counts as present only if getNovelInfo finds it when called
                        // with 0 as its second argument, where the other lookups in this class
                        // pass 2. A non-numeric bookid gives -1.
                        String id = "" + jsonObj.getInt("bookid");
                        NovelBookInfo bInfo = NovelDataManager
                                .getInstance().getNovelInfo(id, 0, getCpId());
                        if (bInfo == null)
                            bStatus = false;
                    }
                } catch (JSONException e) {
                    bStatus = false;
                }
            } while (false);
        } else if (sCommand.equalsIgnoreCase("userinvalid")
                || sCommand.equalsIgnoreCase("login")) {
            // 即使登陆失败也不返回,userinvalid为异步调用，数据在回调中返回
        }

        // The rtncode values are the strings "0" and "-1", not numbers.
        if (result != null) {
            // 回调参数中的结果码字段为"rtncode"
            try {
                if (bStatus)
                    result.put("rtncode", "0");
                else
                    result.put("rtncode", "-1");
            } catch (JSONException e) {
            }
        }
        return result;
    }

    /**
     * Reads mCpId directly rather than through getCpId, so a host-based correction only shows here
     * after some getCpId call has made it.
     */
    private boolean isNativeMode() {
        return mCpId == 0;
    }

    /**
     * Runs on the main thread via the handler; it can also be called directly. The dispatch does
     * the command's side effect and then, unless a branch returned or broke out early, notifies
     * mJsListener and sends the buildCommandResult reply.
     */
    public void handleRequest(String sCommand, String jsonString, String functionString) {
        LogUtils.t("NovelJsExtension", "handleRequest() sCommand = " + sCommand
                + "\njsonString = " + jsonString + "\nfunctionString = "
                + functionString);

        JSONObject jsonObj = null;
        boolean bStatus = true;
        Bundle params = null;
        String id = "";
        // Empty or unparsable JSON leaves jsonObj null, and the break below then skips the command
        // and its reply entirely. Commands without arguments must therefore still send valid
        // object text such as "{}".
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                jsonObj = new JSONObject(jsonString);
            } catch (JSONException e) {
                jsonObj = null;
            }
        } else {
            jsonObj = null;
        }
        //防止解析json异常
        do {
            if (jsonObj == null) {
                break;
            }

            // A null command skips dispatch. buildCommandResult then returns null, so no reply is
            // sent either.
            if (sCommand != null) {
                // Handled only by the registered listener, whose return value becomes the status.
                // Without a listener, the status stays true.
                if (sCommand.equalsIgnoreCase("showsoftinput")) {
                    if (mJsListener != null)
                        bStatus = mJsListener
                                .onJsCommand(sCommand, jsonObj);

                } else if (sCommand.equalsIgnoreCase("gotopage")) {
                    // 小说跳转页面接口
                    // {
                    // url => 小说CP内页地址（前端）
                    // page => 页面所在的CP名称（由前端约定）
                    // bartitle => 页面标头名称
                    // }
                    try {
                        // 小说CP所在地址
                        String cpPage = jsonObj.getString("url");
                        // 页面所在的CP名称（由前端约定）
                        String pageSource = jsonObj.getString("page");
                        // 页面标头名称
                        String pageTitle = "";
                        // url and page are required, and a missing one jumps to the catch, which
                        // keeps the status true. bartitle is optional.
                        if (jsonObj.has("bartitle"))
                            pageTitle = jsonObj.getString("bartitle");
                        // An empty url returns at once, skipping the listener notification and any
                        // reply.
                        if (TextUtils.isEmpty(cpPage)) {
                            return;
                        }
                        // Forums open page 30 in the native container, with the url under both
                        // post and info keys. The titlebar flag is copied from the page's extra
                        // data only when the current page is the person-center page.
                        if ("forums".equalsIgnoreCase(pageSource)) {
                            // CP论坛、讨论区
                            if (mNovelPage != null) {
                                NativeContainer nc = mNovelPage
                                        .getNativeContainer();
                                if (nc != null
                                        && nc instanceof NovelContainer) {
                                    Bundle data = new Bundle();

                                    data.putString("book_quan_post_info_url",
                                            cpPage);
                                    data.putString("book_quan_info_url", cpPage);
                                    if (!TextUtils.isEmpty(pageTitle)) {
                                        data.putString("book_quan_post_bar_title",
                                                pageTitle);
                                    }
                                    Bundle orgData = mNovelPage
                                            .getExtraData();
                                    if (null != orgData
                                            && mNovelPage instanceof NovelPersonCenterPage
                                            && orgData
                                            .containsKey("book_quan_from_titlebar")) {
                                        data.putBoolean("book_quan_from_titlebar",
                                                orgData.getBoolean("book_quan_from_titlebar"));
                                    }
                                    ((NovelContainer) nc).openPage(
                                            30,
                                            data, true);
                                } else {
                                    LogUtils.t("NovelJsExtension",
                                            "unexpected js call while mNovelPage.getNativeContainer() is not a novel container");
                                }
                            } else {
                                LogUtils.t("NovelJsExtension",
                                        "unexpected js call while mNovelPage == null");
                            }
                        } else if ("catalog".equalsIgnoreCase(pageSource)) {
                            // Closes the proxy activity of window 125 if one is open. It then
                            // makes cpPage relative to the bookstore, prefixing it with the scheme
                            // and host of urlConfig.getUrl(1). The whole string is URL-encoded
                            // into the url parameter of the store page and opened in window type
                            // 1.
                            Activity activity = FunctionWindowManager.getInstance().getWindowActivity(125);
                            if (activity instanceof NovelProxyActivity) {
                                //关闭小说代理页面
                                ((NovelProxyActivity) activity).finishWithAnim(true, false);
                            }
                            cpPage = "qb://ext/novel/store/?url=" + UrlUtils.encode(UrlUtils.getSchema(NovelInterfaceImpl.getInstance().sContext.urlConfig.getUrl(1)) + UrlUtils.getHost(NovelInterfaceImpl.getInstance().sContext.urlConfig.getUrl(1)) + cpPage);
                            new UrlParams(cpPage).setWindowType(1).setFromWhere((byte) 39).open();

                        }

                        // This starts a new if chain, so forums and catalog requests also reach
                        // the final else below and its log line.
                        if ("award".equalsIgnoreCase(pageSource)) {
                            // 小说CP投递拉票页面
                            if (mNovelPage != null) {
                                Bundle data = new Bundle();

                                data.putString("book_quan_post_info_url", cpPage);
                                if (!TextUtils.isEmpty(pageTitle)) {
                                    data.putString("book_quan_post_bar_title",
                                            pageTitle);
                                }
                                // award pages always get an empty right-hand title, and they open
                                // page 30 just as forums do.
                                data.putString("book_quan_post_bar_title_right",
                                        "");
                                NativeContainer nc = mNovelPage
                                        .getNativeContainer();
                                if (nc != null) {
                                    if (nc instanceof NovelContainer) {
                                        ((NovelContainer) nc)
                                                .openPage(30,
                                                        data, true);
                                    } else {
                                        LogUtils.t("NovelJsExtension",
                                                "unexpected js call while mNovelPage.getNativeContainer() is not a novel container");
                                    }
                                }
                            } else {
                                LogUtils.t("NovelJsExtension",
                                        "unexpected js call while mNovelPage == null");
                            }
                        } else {
                            LogUtils.t("NovelJsExtension",
                                    "unexpected js call with unknown pageType: "
                                            + pageSource);
                        }
                    } catch (JSONException e) {
                        bStatus = true;
                    }
                } else if (sCommand.equalsIgnoreCase("openbook")) {
                    // 打开小说阅读页面接口
                    // {
                    // bookid => 书籍ID
                    // serialid => 本次要打开的章节id
                    // serialnum => 最新章节序号
                    // paytype => 收费类型
                    // owner => 小说作者名
                    // booktitle => 小说名字
                    // }
                    LogUtils.t("NovelJsExtension", "OPENBOOK:"
                            + (System.currentTimeMillis() - lastOpenBookTime)
                            + "," + lastOpenBookTime);
                    // A separate 2000 ms throttle for opening books, on top of ReqBrowser's
                    // one-second filter. Example: the first openbook runs at t=0, and another at
                    // t=1500 ms returns without a reply. lastOpenBookTime only moves when a call
                    // is allowed through.
                    if (System.currentTimeMillis() - lastOpenBookTime < 2000)
                        return;
                    else
                        lastOpenBookTime = System.currentTimeMillis();

                    // The channel comes from the native page first, and otherwise from the web
                    // view's original URL.
                    String url_channel = NovelUrlChannelUtils.getChannel(mNovelPage);
                    if (url_channel == null && webView != null) {
                        String originalUrl = webView.getOriginalUrl();
                        url_channel = NovelUrlChannelUtils.getChannelFromUrl(originalUrl);
                    }
                    try {
                        params = json2Bundle(jsonObj);
                        // A missing bookid throws and takes the fallback in the catch. An empty
                        // one shows a toast and returns without a reply.
                        String bookId = jsonObj.getString("bookid");
                        if (TextUtils.isEmpty(bookId)) {
                            MttToaster.showRes(NovelStrings.book_id_empty_tip, 1);
                            return;
                        }
                        int chargeType = 0;
                        if (jsonObj.has("paytype")) {
                            chargeType = jsonObj.getInt("paytype");// 收费类型如果不传默认0
                        }
                        // serialid is required; if it is missing, the catch opens the generic
                        // novel page instead of the reader.
                        int serialId = jsonObj.getInt("serialid");
                        // 版权cpid优先级最高，优先以json字段为准
                        int cpid = getCpIdFromJson(jsonObj);
                        int importCpid = getCpId();
                        NovelBookInfo shelfInfo = NovelDataManager
                                .getInstance().getNovelInfo(bookId, 2, importCpid);
                        LogUtils.t("NovelJsExtension", "shelfInfo:" + shelfInfo);
                        // A non-positive serialid means "resume". A book on the shelf reopens at
                        // its stored chapter, name and word count. An unknown book starts at
                        // chapter 1 with 0 words.
                        if (serialId <= 0) {
                            if (shelfInfo != null) {
                                params.putInt("book_serial_id", shelfInfo.getSerialId());
                                params.putInt("book_serial_words_num",
                                        shelfInfo.serialWordsNum);
                                params.putString("book_serial_name",
                                        shelfInfo.serialName);
                            } else {
                                params.putInt("book_serial_id", 1);
                                params.putInt("book_serial_words_num", 0);
                            }
                        } else {
                            params.putInt("book_serial_id", serialId);
                        }
                        // serialnum is required as a key, but a non-numeric value becomes 100.
                        // Example: "57" gives 57 and "abc" gives 100.
                        String serialnum = jsonObj.getString("serialnum");
                        int num = 100;
                        try {
                            num = Integer.parseInt(serialnum);
                        } catch (NumberFormatException exception) {
                            num = 100;
                        }
                        params.putInt("book_serial_num", num);// 最新章节
                        params.putInt("book_copyright_cp_id", cpid);
                        params.putString("book_serial_url", "");

                        // Marked as from the inner page only when the native container reports an
                        // internal page. Every other case, including the web-view host, is marked
                        // as from a web page.
                        if (mNovelPage != null
                                && mNovelPage.getNativeContainer() instanceof NovelContainer) {
                            // 如果打开的页面是个内部页面，应该标识一下

                            NativeContainer nc = mNovelPage
                                    .getNativeContainer();
                            if (nc != null
                                    && nc instanceof NovelContainer) {

                                if (((NovelContainer) nc)
                                        .isInternalPage()) {
                                    // add statistics
                                    params.putString(
                                            "book_from_where",
                                            ResourceUtils
                                                    .getString(NovelStrings.from_where_inner_page));
                                } else {
                                    // add statistics
                                    params.putString(
                                            "book_from_where",
                                            ResourceUtils
                                                    .getString(NovelStrings.from_where_web_page));
                                }
                            }

                        } else {
                            // add statistics
                            params.putString(
                                    "book_from_where",
                                    ResourceUtils
                                            .getString(NovelStrings.from_where_web_page));
                        }

                        params.putString("book_content_from_channel",
                                getContentChannel());
                        params.putInt("book_pay_type", chargeType);
                        params.putInt("book_import_src_cp_id", importCpid);
                        params.putInt("book_user_cp_id", getCpId());
                        params.putInt("book_use_words", 1);
                        params.putBoolean("book_get_novel_info", true);
                        int fileType = 0;
                        // The shelf record decides the file type: an epub book gets type 3 and its
                        // epubFlag set to 1. For a book not on the shelf, supporttype 2 or 3 means
                        // epub. Without supporttype, no book_file_type is put.
                        if (shelfInfo != null) {//如果书架有书，以书架取值为准！
                            if (shelfInfo.isEpub()) {
                                fileType = 3;
                                shelfInfo.epubFlag = 1;
                            }
                            params.putInt("book_file_type", fileType);
                        } else {
                            if (jsonObj.has("supporttype")) {
                                int supportTypeVal = jsonObj.getInt("supporttype");
                                if (supportTypeVal == 2 || supportTypeVal == 3) {
                                    fileType = 3;//3表示epub资源
                                }
                                params.putInt("book_file_type", fileType);
                                params.putInt("book_support_type", supportTypeVal);
                            }
                        }

                        // 未离线完成的epub书籍先走epub下载
                        OfflineTask task = NovelInterfaceImpl
                                .getInstance().sContext.getOfflineManager()
                                .getTask(bookId);
                        LogUtils.t("NovelJsExtension", "get offline info:" + task);
                        // An epub is downloaded first unless its offline task has status 3, which
                        // getofflineprogress documents as finished. Once the download is
                        // processed, this object receives onEpubProcessFinish, which then opens
                        // the reader.
                        if ((task == null || task.status != 3)
                                && (shelfInfo == null || shelfInfo.isEpub()) && fileType == 3) {
                            // Registers for epub events before starting the download so the finish
                            // callback cannot be missed. Without a native page, a new
                            // NovelContainer is built on the main activity to host the download.
                            NovelInterfaceImpl.getInstance().sContext.getEpubManager()
                                    .addEpubListener(this);
                            NovelContainer container;
                            if (mNovelPage == null) {
                                MainActivity activity = FunctionWindowManager.getInstance().getMainActivity();
                                container = new NovelContainer(activity, 1);
                            } else {
                                container = (NovelContainer) mNovelPage
                                        .getNativeContainer();
                            }
                            NovelInterfaceImpl.getInstance().sContext.getEpubManager()
                                    .startEpubDownload(bookId, "",
                                            5, 2, true, container,
                                            1);

                        } else {
                            // Non-epub and fully downloaded books open the reader directly, with
                            // the channel attached when one was found.
                            if (url_channel != null) {
                                params.putString("book_url_channel",
                                        url_channel);
                            }

                            NovelSnapshotManager.getInstance().openNovelContentPage(params);
                        }
                        bStatus = true;

                    } catch (JSONException e) {
                        // Any missing or mistyped required field lands here. The status is false,
                        // and the basic bundle built by json2Bundle opens page 20 instead of the
                        // reader.
                        bStatus = false;
                        // 不影响程序继续往下执行
                        params = json2Bundle(jsonObj);
                        params.putString("book_content_from_channel",
                                getContentChannel());
                        if (url_channel != null)
                            params.putString("book_url_channel", url_channel);

                        NovelSnapshotManager.getInstance().navigateNovel(20, params, true);
                    }

                } else if (sCommand.equalsIgnoreCase("getuserinfo")) {
                    // 结果在buildCommandResult中生成
                } else if (sCommand.equalsIgnoreCase("getofflineprogress")) {
                    // 结果在buildCommandResult中生成
                } else if (sCommand.equalsIgnoreCase("getuserbookshelf")) {
                    // 结果在buildCommandResult中生成
                } else if (sCommand.equalsIgnoreCase("isNativemode")) {
                    // 结果在buildCommandResult中生成
                } else if (sCommand.equalsIgnoreCase("getbookshelf")) {
                    // 结果在buildCommandResult中生成
                } else if (sCommand.equalsIgnoreCase("offlinebook")) {
                    // bookid must be numeric, and booktitle and serialnum are required; any
                    // failure sets the status to false. Nothing is stored or started unless a
                    // native page is attached.
                    try {
                        jsonObj = new JSONObject(jsonString);
                        NovelBookInfo offlineBook = new NovelBookInfo();
                        offlineBook.bookId = "" + jsonObj.getInt("bookid");
                        offlineBook.bookTitle = jsonObj.getString("booktitle");
                        offlineBook.serialNum = jsonObj.getInt("serialnum");
                        offlineBook.copyrightCpId = getCpIdFromJson(jsonObj);
                        offlineBook.importSrcCpId = getCpId();
                        offlineBook.offlineFlag = 1;
                        offlineBook.userCpId = getCpId();
                        if (mNovelPage != null) {
                            new NovelBookData(
                                    offlineBook.bookId)
                                    .put("store",
                                            Integer.valueOf(offlineBook.copyrightCpId));

                            // Kept so that onOfflineUnsupport can start the task if the offline
                            // checker reports the book as unsupported.
                            pendingBook = offlineBook;
                            OfflineTask task = NovelOfflineManager
                                    .getInstance().getTaskInfo(offlineBook.bookId);
                            if (offlineBook.copyrightCpId == 0
                                    && (task == null || task.status == 0)) {
                                NovelInterfaceImpl
                                        .getInstance().sContext
                                        .getOfflineChecker()
                                        .checkOffline(offlineBook, this, mNovelPage, 1,
                                                false);
                                return;
                            }
                            // Any other case starts the offline task at once, with source 303, in
                            // the page's container.
                            NovelDataManager
                                    .getInstance().startOfflineTask(
                                            offlineBook,
                                            (NovelContainer) mNovelPage
                                                    .getNativeContainer(),
                                            303,
                                            null);
                        }
                    } catch (JSONException e) {
                        bStatus = false;
                    }

                } else if (sCommand.equalsIgnoreCase("setbartitle")) {
                    // 设置Qb界面标题栏
                    int pos = -1;
                    // barpos and bartitle are required, and callback is optional. The listener
                    // gets the first chance; otherwise a native NovelContainer sets the title. If
                    // neither handles it, the status stays true.
                    String title = "";
                    String func = "";
                    try {
                        pos = jsonObj.getInt("barpos");
                        title = jsonObj.getString("bartitle");
                        if (jsonObj.has("callback"))
                            func = jsonObj.getString("callback");
                        if (mJsListener != null
                                && mJsListener.onJsCommand(sCommand, jsonObj)) {
                            bStatus = true;
                        } else if (mNovelPage != null
                                && mNovelPage
                                .getNativeContainer() instanceof NovelContainer) {
                            NovelContainer container = (NovelContainer) mNovelPage
                                    .getNativeContainer();
                            bStatus = container.setBarTitle(pos, title,
                                    func, false);
                        }
                    } catch (JSONException e) {
                        bStatus = false;
                    }
                } else if (sCommand.equalsIgnoreCase("add2bookshelf")) {
                    // The channel is read before parsing, so both the main path and the fallback
                    // in the catch use the same value.
                    String channel = getContentChannel();
                    try {
                        params = new Bundle();
                        params.putInt("book_import_src_cp_id", getCpId());
                        // 默认添加到书架
                        params.putInt("shelf_cp_id", getCpId());

                        id = "" + jsonObj.getInt("bookid");
                        NovelBookInfo shelfBook = new NovelBookInfo();
                        shelfBook.bookId = id;
                        shelfBook.importSrcCpId = getCpId();

                        // 版权cpid优先级最高，优先以json字段为准
                        shelfBook.copyrightCpId = getCpIdFromJson(jsonObj);
                        if (jsonObj.has("booktitle"))
                            shelfBook.bookTitle = jsonObj.getString("booktitle");
                        if (jsonObj.has("owner"))
                            shelfBook.author = jsonObj.getString("owner");

                        NovelBookInfo bInfoInShelf = NovelDataManager
                                .getInstance().getNovelInfo(id, 2, getCpId());
                        if (bInfoInShelf != null) {
                            shelfBook.serialId = bInfoInShelf.serialId;
                            shelfBook.serialName = bInfoInShelf.serialName;
                            shelfBook.serialWordsNum = bInfoInShelf.serialWordsNum;
                            shelfBook.copyrightCpId = bInfoInShelf.copyrightCpId;
                            shelfBook.contentFlag = bInfoInShelf.contentFlag;
                        } else {
                            // For a new book, supporttype 2 or 3 marks it as epub before it is
                            // added.
                            if (jsonObj.has("supporttype")) {
                                int type = jsonObj.getInt("supporttype");
                                if (type == 2 || type == 3) {
                                    shelfBook.epubFlag = 1;
                                }
                            }
                        }
                        // Adds the book with source 311 and then shows the add-to-shelf prompt. No
                        // reply is sent, because buildCommandResult returns null for this command.
                        NovelDataManager.getInstance().addToShelf(shelfBook,
                                311);

                        NovelSnapshotManager.getInstance().showAlert(
                                channel,
                                ResourceUtils.getString(NovelStrings.add_shelf_tip_title),
                                ResourceUtils.getString(NovelStrings.add_shelf_tip_action), params);
                    } catch (JSONException e) {
                        // The retry after a field error needs only a numeric bookid and a
                        // booktitle, and adds a minimal record with the host cpid as its import
                        // source. The status becomes false only if this also fails.
                        NovelBookInfo shelfBook = new NovelBookInfo();
                        try {
                            shelfBook.bookId = "" + jsonObj.getInt("bookid");
                            shelfBook.bookTitle = jsonObj.getString("booktitle");
                            shelfBook.importSrcCpId = getCpId();
                            params = new Bundle();
                            params.putInt("book_import_src_cp_id", getCpId());
                            // 默认添加到书架
                            params.putInt("shelf_cp_id", getCpId());

                            NovelDataManager.getInstance().addToShelf(shelfBook,
                                    311);

                            NovelSnapshotManager.getInstance().showAlert(
                                    channel,
                                    ResourceUtils.getString(NovelStrings.add_shelf_tip_title),
                                    ResourceUtils.getString(NovelStrings.add_shelf_tip_action), params);
                        } catch (JSONException exception) {
                            bStatus = false;
                        }

                    }

                } else if (sCommand.equalsIgnoreCase("showtoaster")) {
                    // 显示吐司接口
                    // {
                    // toastercontent => 显示Qb toaster的内容
                    // }
                    try {
                        // A missing key shows nothing. An empty text shows the default toast text
                        // instead.
                        String text = jsonObj.getString("toastercontent");
                        if (TextUtils.isEmpty(text))
                            text = ResourceUtils
                                    .getString(NovelStrings.default_toast_text);

                        MttToaster.show(text, 0);
                    } catch (JSONException e) {

                    }
                } else if (sCommand.equalsIgnoreCase("openurlbybrowser")) {
                    try {
                        // Closes the proxy activity of window 125 if one is open, then opens the
                        // given url in window type 1 with from-where 13.
                        String url_req = jsonObj.getString("url");
                        Activity activity = FunctionWindowManager.getInstance().getWindowActivity(
                                125);
                        if (activity instanceof NovelProxyActivity) {

                            //关闭小说代理页面
                            ((NovelProxyActivity) activity).finishWithAnim(true,
                                    false);
                        }

                        new UrlParams(url_req).setWindowType(1).setFromWhere((byte) 13).open();

                    } catch (JSONException e) {
                    }

                } else if (sCommand.equalsIgnoreCase("payment")) {
                    // Fields are read one at a time, so a failure keeps what was already read. A
                    // missing bookid stays "" and paytype stays -1. The pay flow starts in every
                    // case.
                    String bookId = "";
                    int payType = -1;
                    try {
                        bookId = jsonObj.getString("bookid");
                        payType = jsonObj.getInt("paytype");
                        jsonObj.getInt("price");
                        if (jsonObj.has("serialnum"))
                            jsonObj.getInt("serialnum");
                    } catch (JSONException e1) {
                    }
                    // do pay here
                    NovelActionRecorder.getInstance().record(10);
                    // Action codes 10 and 20 are recorded before each payment starts.
                    NovelActionRecorder.getInstance().record(20);
                    NovelPayFlowController.PayFlowParams payParams = new NovelPayFlowController.PayFlowParams(
                            bookId, getCpId(), getCpId());
                    payParams.payType = payType;
                    // The native container is passed only in native mode with a page, and null
                    // otherwise. A successful payment shows a toast, and a failure does nothing.
                    new NovelPayFlowController(NovelInterfaceImpl.getInstance().sContext).startFlow(payParams,
                            isNativeMode() && mNovelPage != null ? mNovelPage.getNativeContainer() : null, new NovelPayFlowController.PayFlowCallback() {
                                @Override
                                public void onPaySuccess(NovelPayFlowController.PayFlowParams params) {
                                    MttToaster.show(ResourceUtils.getString(NovelStrings.pay_success_tip), 0);//充值成功弹出toast
                                }

                                @Override
                                public void onPayFailure(NovelPayFlowController.PayFlowParams params, NovelPayFlowController.PayResult result) {
                                }
                            });

                } else if (sCommand.equalsIgnoreCase("login")) {
                    // No reply is sent now, because buildCommandResult returns null for login. The
                    // callback is answered when onLoginSuccess runs.
                    startLogin(functionString);
                } else if (sCommand.equalsIgnoreCase("prepay")) {
                    // Starts a share from the current activity, with the host cpid. All three
                    // share outcomes are ignored.
                    QbActivityBase context = FunctionWindowManager.getInstance().getCurrentActivity();
                    NovelShareHelper.getInstance().share(context, new NovelShareHelper.ShareCallback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure(int errorCode) {
                        }

                        @Override
                        public void onFallback() {
                        }
                    }, getCpId());

                } else if (sCommand.equalsIgnoreCase("chapterlist")) {
                    // The bundle starts from json2Bundle plus host cp ids and a chapter-list
                    // origin of 1. The same resource string labels both the statistics source and
                    // the left title.
                    params = json2Bundle(jsonObj);
                    params.putInt("book_import_src_cp_id", getCpId());
                    params.putInt("book_user_cp_id", getCpId());
                    params.putInt("book_chapterlist_from", 1);
                    // add statistics
                    params.putString("book_from_where",
                            ResourceUtils
                                    .getString(NovelStrings.chapter_list_from));
                    params.putString("titlebar_left",
                            ResourceUtils
                                    .getString(NovelStrings.chapter_list_from));
                    String bookId = "";
                    int fileType = 0;
                    NovelBookInfo bInfoInShelf = null;
                    // A bookid failure leaves "" and continues. The file type follows the same
                    // shelf-first and supporttype 2-or-3 rule as openbook.
                    try {
                        bookId = jsonObj.getString("bookid");
                        bInfoInShelf = NovelDataManager
                                .getInstance().getNovelInfo(bookId, 2, getCpId());
                        if (bInfoInShelf != null) {
                            if (bInfoInShelf.isEpub()) {
                                fileType = 3;
                            }
                            params.putInt("book_file_type", fileType);
                        } else {
                            if (jsonObj.has("supporttype")) {
                                int supportTypeVal = jsonObj.getInt("supporttype");
                                if (supportTypeVal == 2 || supportTypeVal == 3) {
                                    fileType = 3;//3表示epub资源
                                }
                                params.putInt("book_file_type", fileType);
                            }
                        }
                    } catch (JSONException e1) {
                    }
                    OfflineTask task = NovelInterfaceImpl
                            .getInstance().sContext.getOfflineManager()
                            .getTask(bookId);
                    LogUtils.t("NovelJsExtension", "get offline info:" + task);
                    // Epub books not fully downloaded start a download, passing 2 as the final
                    // argument where openbook passes 1. The book then opens through
                    // onEpubProcessFinish.
                    if ((task == null || task.status != 3)
                            && (bInfoInShelf == null || bInfoInShelf.isEpub()) && fileType == 3) {
                        NovelInterfaceImpl.getInstance().sContext.getEpubManager().addEpubListener(
                                this);
                        NovelContainer container;
                        if (mNovelPage == null) {
                            MainActivity activity = FunctionWindowManager.getInstance().getMainActivity();
                            container = new NovelContainer(activity, 1);
                        } else {
                            container = (NovelContainer) mNovelPage
                                    .getNativeContainer();
                        }
                        NovelInterfaceImpl.getInstance()
                                .sContext
                                .getEpubManager()
                                .startEpubDownload(bookId, "", 5, 2, true,
                                        container, 2);
                        // Leaves the do-while, skipping the listener notification and the reply.
                        break;
                    }

                    // Opens page 25 inside the novel activity's own container when the activity
                    // interface is NovelActivityImpl with a NovelContainer, and through
                    // navigateNovel otherwise.
                    NovelActivityInterface activityInterface = NovelInterfaceImpl
                            .getInstance().getActivityInterface();
                    NovelActivityBase novelActivity = null;
                    if (activityInterface instanceof NovelActivityImpl) {
                        novelActivity = (NovelActivityBase) activityInterface;
                    }
                    if (novelActivity != null && novelActivity.mContainer instanceof NovelContainer) {
                        novelActivity.mContainer.openPage(
                                25,
                                params, true);
                    } else {
                        NovelSnapshotManager.getInstance().navigateNovel(
                                25,
                                params, true);
                    }
                } else if (sCommand.equalsIgnoreCase("openbookshelf")) {
                    // 打开书架
                    params = new Bundle();
                    // add statistics
                    params.putInt("shelf_cp_id", getCpId());
                    // Opens the shelf (page 22) for the host cpid, with page_from_key 3 recorded
                    // as the entry point.
                    params.putInt("page_from_key", 3);
                    NovelSnapshotManager.getInstance().navigateNovel(
                            22, params,
                            true);

                } else if (sCommand.equalsIgnoreCase("userinvalid")) {
                    // Refreshes the current account token asynchronously. No reply is sent now;
                    // the callback below answers with the captured callback name.
                    AccountInfo info = AccountService.getInstance()
                            .getCurrentAccount();

                    AccountTokenRefresher.getInstance().refreshToken(info,

                            new IAccountRefreshCallback() {
                                // On success (result 0 with an account), the reply carries guid,
                                // account, sid and skey but no rtncode field. Any other outcome
                                // replies with only rtncode "-1".
                                public void onRefreshToken(AccountInfo info, int result) {
                                    JSONObject json = new JSONObject();
                                    if (result == 0 && info != null) {
                                        String guid = GuidManager.getInstance().getGuid();
                                        try {
                                            json.put("guid", guid);
                                            json.put("account", info.getQQorWxId());
                                            json.put("sid", info.getSid());
                                            json.put("skey", info.skey);
                                        } catch (JSONException e) {

                                        }
                                        sendResultToJs(functionString, json);
                                    } else {
                                        try {
                                            json.put("rtncode", "-1");
                                        } catch (JSONException e) {

                                        }
                                        sendResultToJs(functionString, json);
                                    }
                                }

                                // Returns null, so the callback is only usable within this
                                // process, not across a binder.
                                @Override
                                public IBinder asBinder() {
                                    return null;
                                }
                            });

                } else if (sCommand.equalsIgnoreCase("gotoshare")) {
                    // 分享接口

                    BrowserPage page = BrowserEngine.getInstance()
                            .getCurrentPage();
                    // When the current page has a share bundle, it is shared as type 16 and the
                    // method returns, skipping the listener and the reply. Without a bundle, a
                    // toast is shown. Without a current page, nothing happens.
                    if (page != null) {
                        ShareBundle sb = page.getShareBundle();
                        if (sb != null) {
                            sb.setShareType(16);
                            BrowserEngine.getInstance().share(
                                    sb);
                            return;
                        }
                        MttToaster.showRes(
                                NovelStrings.share_unavailable_tip,
                                0);
                    }
                }

                // 兼容原有js接口
                if (mJsListener != null)
                    mJsListener.onJsCommandHandled(sCommand, jsonObj);
            }
            // 结果回调
            if (functionString != null) {
                // Passes functionString as the jsonString argument, which buildCommandResult does
                // not read. Only the query commands produce a reply object; all others end with
                // null, which sendResultToJs ignores.
                JSONObject result = buildCommandResult(sCommand, functionString,
                        jsonObj, bStatus);
                sendResultToJs(functionString, result);
            }

        } while (false);

    }

    @Override
    public void onOfflineDialogShow(String bookID, int maxChapters,
                                    OfflineController prompt) {

    }

    /**
     * Opens the reader for a finished epub, using bookFilePath as the book id.
     */
    @Override
    public void onEpubProcessFinish(String bookFilePath, boolean bDocxml,
                                    int status) {
        LogUtils.t("NovelJsExtension", bookFilePath + "," + bDocxml + "," + status);
        // Only a successful docxml result (status 1) opens the book; every other notification is
        // ignored.
        if (!bDocxml || status != 1) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("book_id", bookFilePath);
        // Uses mCpId directly rather than getCpId. It applies the same resume defaults as
        // openbook: the shelf chapter when known, otherwise chapter 1 with 0 words.
        NovelBookInfo shelfInfo = NovelDataManager
                .getInstance().getNovelInfo(bookFilePath, 2, mCpId);
        if (shelfInfo != null) {
            params.putInt("book_serial_id", shelfInfo.getSerialId());
            params.putInt("book_serial_words_num",
                    shelfInfo.serialWordsNum);
            params.putString("book_serial_name", shelfInfo.serialName);

        } else {
            params.putInt("book_serial_id", 1);
            params.putInt("book_serial_words_num", 0);
        }
        params.putInt("book_file_type", 3);
        NovelSnapshotManager.getInstance().openNovelContentPage(params);
    }

    @Override
    public void onEpubDownload(String bookFilePath) {

    }

    /**
     * Starts the offline task for pendingBook in the native page's container, with source 303, as
     * the direct path in offlinebook does. It relies on the page and book that offlinebook had
     * set.
     */
    @Override
    public void onOfflineUnsupport(String url, boolean isDownload) {
        NovelDataManager.getInstance().startOfflineTask(
                pendingBook,
                (NovelContainer) mNovelPage.getNativeContainer(),
                303,
                null);
    }

    @Override
    public void onOfflineLoaingViewState(String bookPath, boolean isShow) {

    }

    @Override
    public void onOfflineRefresh(String bookId) {

    }

    /**
     * Answers every pending "login" entry with the current account's guid, id, sid and skey,
     * removing each one once answered. Entries for other commands stay in the map.
     */
    @Override
    public void onLoginSuccess() {
        //所有命令均返回
        for (Iterator<Map.Entry<String, String>> it = mNovelCommand.entrySet()
                .iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            String sCommand = entry.getValue();
            String functionString = entry.getKey();
            // Only values equal to "login" (ignoring case) are answered. startLogin is the only
            // writer shown, so in practice every entry qualifies.
            if (!TextUtils.isEmpty(sCommand)
                    && sCommand.equalsIgnoreCase("login")) {
                JSONObject json = new JSONObject();
                AccountInfo info = AccountService.getInstance().getCurrentAccount();
                String guid = GuidManager.getInstance().getGuid();
                String sid = info.getSid();
                String account = info.getQQorWxId();
                String skey = info.skey;

                try {
                    json.put("guid", guid);
                    json.put("account", account);
                    json.put("sid", sid);
                    json.put("skey", skey);
                } catch (JSONException e) {

                }
                sendResultToJs(functionString, json);
                // Removes the entry through the iterator, so the map can shrink during the loop
                // without a ConcurrentModificationException.
                it.remove();
            }
        }
    }

    @Override
    public void onLoginFailed(int errCode, String from) {

    }

    /**
     * Unregisters from login and epub events and drops the JS listener, so no further callbacks
     * reach this object through those listeners.
     */
    public void destroy() {
        AccountService.getInstance().removeLoginListener(this);
        NovelInterfaceImpl.getInstance()
                .sContext.getEpubManager().removeEpubListener(this);
        mJsListener = null;
    }

    /**
     * Replaces the web view and cpid without touching any listener. Passing type 0 switches
     * replies to mNovelPage when one is set.
     */
    public void setJsClient(IX5WebView webview, int type) {
        webView = webview;
        mCpId = type;
    }
}
