/*
 * Hosts the novel module's stack of native pages and routes novel URLs into it. loadUrl decodes
 * and checks an incoming address, rewrites some cases to the shelf, and resolves it through the
 * context's URL router. It then picks a page type and calls openNativePage, and records currentUrl
 * and a delayed history entry. openNativePage reuses the single content, shelf or person-center
 * page when one is already in the stack, and builds other pages fresh through createPage. The
 * remaining methods forward playback, layout and store-content calls to whichever page is current.
 */
package com.tencent.mtt.external.novel.shelf;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.tencent.common.utils.LogUtils;
import com.tencent.common.utils.UrlUtils;
import com.tencent.mtt.base.nativepage.NativePage;
import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.base.ui.ToastHelper;
import com.tencent.mtt.base.utils.UrlParseUtils;
import com.tencent.mtt.browser.history.HistoryManager;
import com.tencent.mtt.browser.setting.manager.SettingManager;
import com.tencent.mtt.external.novel.base.MTT.NovelSysConfig;
import com.tencent.mtt.external.novel.base.context.NovelContext;
import com.tencent.mtt.external.novel.base.data.BookFileUtils;
import com.tencent.mtt.external.novel.base.maker.NovelBookMakerPage;
import com.tencent.mtt.external.novel.base.page.NovelCommentPage;
import com.tencent.mtt.external.novel.base.ui.NovelContainerBase;
import com.tencent.mtt.external.novel.base.page.NovelFirstChaptersPage;
import com.tencent.mtt.external.novel.base.page.NovelHistoryPage;
import com.tencent.mtt.external.novel.base.page.NovelImportPage;
import com.tencent.mtt.external.novel.base.ui.NovelPageBase;
import com.tencent.mtt.external.novel.base.page.NovelSmartScanPage;
import com.tencent.mtt.external.novel.engine.NovelDataManager;
import com.tencent.mtt.external.novel.engine.NovelPayFlowController;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;
import com.tencent.mtt.external.novel.inhost.base.NovelUrlUtils;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;
import com.tencent.mtt.external.novel.stat.StatReporter;
import com.tencent.mtt.external.res.ResString;

import java.net.URLDecoder;

/** 小说阅读父容器 */

public class NovelContainer extends NovelContainerBase {

    public NovelContainer(Context context, int jumpCode) {
        super(context, jumpCode);

        // Book data is loaded at construction only while the base class reports the module as not
        // yet initialized.
        if (!isInitialized()) {
            NovelDataManager.getInstance().getBookManager().load();
        }

    }

    /** 创建新页面 */

    protected NovelPageBase createPage(int nextPageType, Bundle params, Object bindData) {
        // Builds one page for a page type, or returns null for any type not listed in the switch.
        // Full-screen pages get LayoutParams(-1, -1), which is MATCH_PARENT in both directions.
        NovelPageBase page = null;

        switch (nextPageType) {

        case 21: {
            LogUtils.t("NovelContainer", "createNativePage(PAGETYPE_BOOKCONTENT) +++++++");

            // book_file_type picks the reader: 2 gives the PDF page, 3 the comic page, and 0, 1 or
            // any other value the text page. openNativePage keeps the same mapping in its class
            // table.
            int fileType = 0; // 用于区分页面实例
            if (params.containsKey("book_file_type")) {
                fileType = params.getInt("book_file_type");
            }
            if (fileType == 2) {
                page = new NovelContentPdfPage(getContext(), new FrameLayout.LayoutParams(-1, -1), this, params);
            } else if (fileType == 3) {
                page = new NovelContentComicPage(getContext(), new FrameLayout.LayoutParams(-1, -1), this, params);
            } else {
                page = new NovelContentPage(getContext(), new FrameLayout.LayoutParams(-1, -1), this, params);
            }

            LogUtils.t("NovelContainer", "createNativePage(PAGETYPE_BOOKCONTENT) -------");
            break;
        }
        case 23: {
            page = new NovelStorePage(getContext(), new FrameLayout.LayoutParams(-1, -1), this, params);
            break;
        }

        case 22: {
            page = new NovelShelfPage(getContext(), new FrameLayout.LayoutParams(-1, -1), this, params);
            break;
        }
        case 25:
            page = new NovelChapterListPage(getContext(), new FrameLayout.LayoutParams(-1, -1), this, params, bindData);
            break;
        case 26:
            page = new NovelDetailPage(getContext(), new FrameLayout.LayoutParams(-1, -1), this, params);
            break;
        case 27: {
            page = new NovelCommentPage(getContext(), new FrameLayout.LayoutParams(-1, -1), this, params);
            break;
        }
        case 28: {
            page = new NovelHistoryPage(getContext(), this);
            break;
        }
        case 30: {
            // Callers that give a community address (forums, award, book circle) get the web page; else the smart scan.
            if (params != null && (params.containsKey("book_quan_post_info_url") || params.containsKey("book_quan_from_titlebar")))
                page = new NovelPersonCenterPage(getContext(), new FrameLayout.LayoutParams(-1, -1), this, params);
            else
                page = new NovelSmartScanPage(getContext(), new FrameLayout.LayoutParams(-1, -1), this, params);
            break;
        }

        case 31:
            page = new NovelSuperStorePage(getContext(), this, params, bindData);
            break;
        case 32: {
            page = new NovelFirstChaptersPage(getContext(), new FrameLayout.LayoutParams(-1, -1), this, params);
            break;
        }
        case 33: {
            page = new NovelSuperRankPage(getContext(), this, params, bindData);
            break;
        }
        case 34:
            page = new NovelBookMakerPage(getContext(), this, params);
            break;
        case 35:
            page = new NovelImportPage(getContext(), this, params);
            break;
        case 36:
            page = new NovelPersonCenterPage(getContext(), new FrameLayout.LayoutParams(-1, -1), this, params);
            break;
        case 37:
            page = new NovelPersonCenterSettingPage(getContext(), new FrameLayout.LayoutParams(-1, -1), this);
            break;
        }

        if (page != null) {
            // The caller's type is stored on the page, so a page carries its case label even where
            // two labels build the same class (30 and 36 can both build NovelPersonCenterPage).
            page.pageType = nextPageType;
        }
        return page;
    }

    /**
     * 打开一个原生的页面
     */
    @Override
    public void openNativePage(int nextPageType, Bundle params, boolean anim, Object bindData) {
        LogUtils.t("NovelContainer", "openNativePage (pageType=" + nextPageType + ", addAnime=" + anim + ", bindData=" + bindData + ")");

        // Type 20 is never built as a page: it checks the book and hands params to the UI handler
        // instead.
        if (nextPageType == 20) {

            String bookID = params.getString("book_id");
            int cpID = params.getInt("book_import_src_cp_id");

            NovelInfo bookInfo = NovelDataManager.getInstance().getNovelInfo(bookID, 2, cpID);

            // Proceeds when the id is not a valid book id or when the book is known for source
            // cpID; only a valid id with no stored info is refused with a toast. Local books get
            // their file type put into params, so the content page class can be chosen from it.
            if (!NovelInfo.isValidBookId(bookID) || bookInfo != null) {
                if (!TextUtils.isEmpty(bookID)) {
                    if (BookFileUtils.isLocalBook(bookID)) {
                        params.putInt("book_file_type", BookFileUtils.getFileType(bookID));
                    }
                }

                // 增加统计
                boolean isIncognito = SettingManager.getInstance().getBoolean("key_incongnito", false);
                // In incognito mode no history is written; otherwise the record uses the book name
                // and a content URL built from the book info.
                if (!isIncognito) {
                    if (bookInfo != null) {
                        String url = NovelUrlUtils.buildContentUrl(NovelInterfaceImpl.getInstance().sContext.appContext, bookInfo, "000400");
                        HistoryManager.getInstance().addRecord(bookInfo.bookName, url, HISTORY_TYPE_PAGE);
                    }
                }
                // The open is posted as message 3, carrying params and the animation flag, rather
                // than done inline.
                uiHandler.obtainMessage(3, new Object[] { params, anim }).sendToTarget();

            } else {
                ToastHelper.show(ResString.novel_book_unavailable, 0);
                return;
            }
            return;
        } else if (nextPageType == 21) {

            LogUtils.t("NovelContainer", "openNativePage(PAGETYPE_BOOKCONTENT) +++++++");

            // Only one content page is kept; a later open either reuses it or replaces it.
            NovelPageBase pNextPage = findPage(21);

            if (pNextPage == null) {
                pNextPage = createPage(nextPageType, params, bindData);
                this.addPage(pNextPage);
                forward();
            } else {
                int newFileType = 0;
                if (params.containsKey("book_file_type")) {
                    newFileType = params.getInt("book_file_type");
                }
                Class[] pageClassArray = { NovelContentPage.class, NovelContentPage.class, NovelContentPdfPage.class, NovelContentComicPage.class };

                // The table is indexed by file type and matches createPage: 0 and 1 give
                // NovelContentPage, 2 gives PDF, 3 gives comic. If the type is out of range or the
                // kept page is another class, a new page is inserted at index 0 and shown; for
                // example, a kept text page and a new type 2 give a new PDF page. Otherwise the
                // kept page takes the new params and is shown only if it is not already current.
                if (newFileType < 0 || newFileType >= pageClassArray.length || pageClassArray[newFileType].isInstance(pNextPage) == false) // 文件类型发生变化，把之前的页面废弃
                {
                    NovelPageBase pNewContent = createPage(nextPageType, params, bindData);
                    this.insertPageAt(pNewContent, 0);
                    this.gotoPage(pNewContent);
                } else {
                    pNextPage.updateParams(params, bindData);
                    if (pNextPage != getCurrentPage()) {
                        this.gotoPage(pNextPage);
                    }
                }
            }

            LogUtils.t("NovelContainer", "openNativePage(PAGETYPE_BOOKCONTENT) -------");
        } else if (nextPageType == 22) {
            // Only one shelf page is kept. A new shelf goes to the bottom of a non-empty stack
            // (currentIndex >= 0), or is pushed with forward when the stack is empty.
            NovelPageBase pNextPage = findPage(22);
            if (pNextPage == null) {
                pNextPage = createPage(nextPageType, params, bindData);
                if (currentIndex >= 0) {
                    this.insertPageAt(pNextPage, 0);

                    // 阅读界面跳到书架
                    if (currentIndex == 1 && getCurrentPage() != null && !getCurrentPage().canGoBack()) {
                        // When the current index is 1 and the current page has no history of its
                        // own, back(false) is used instead of gotoPage.
                        this.back(false);
                    } else {
                        this.gotoPage(pNextPage);
                    }
                } else {
                    this.addPage(pNextPage);

                    forward(anim);
                }

            } else {
                int pageIdx = indexOfPage(22);

                pNextPage.updateParams(params, null);

                // pageIdx + 1 == currentIndex means the shelf sits right under the current page.
                // If that page cannot go back by itself, stepping back reaches the shelf;
                // otherwise gotoPage jumps to it.
                if (pageIdx + 1 == currentIndex && !getCurrentPage().canGoBack()) {
                    this.back(false);
                } else {
                    this.gotoPage(pNextPage);
                }
            }

        } else if (nextPageType == 36) {
            // Person center is also kept as a single instance; on reuse it takes the new params
            // with null bindData.
            NovelPageBase pNextPage = findPage(36);
            if (pNextPage == null) {
                pNextPage = createPage(nextPageType, params, bindData);
                this.addPage(pNextPage);
                forward();
            } else {
                pNextPage.updateParams(params, null);
                this.gotoPage(pNextPage);
            }

        } else {
            // An empty container means this is the first page opened, so the launch state is reset
            // to 0.
            if (getCurrentPage() == null) {
                NovelDataManager.getInstance().setLaunchState(0);
            }
            LogUtils.t("NovelContainer", "openNativePage (pageType=" + nextPageType + ", ...) ... 100");

            NovelPageBase pNextPage = createPage(nextPageType, params, bindData);
            LogUtils.t("NovelContainer", "openNativePage (pageType=" + nextPageType + ", ...) ... 105");

            if (null != pNextPage) {
                pNextPage.bindPage(pNextPage);
            }

            this.addPage(pNextPage);
            LogUtils.t("NovelContainer", "openNativePage (pageType=" + nextPageType + ", ...) ... 110");

            // forward runs only when createPage returned a page, so an unlisted type leaves the
            // current page in place.
            if (null != pNextPage) forward(anim);
            LogUtils.t("NovelContainer", "openNativePage (pageType=" + nextPageType + ", ...) ... 120");

        }

    }

    /**
     * Fills rc with the content page's text area, then widens it to the container's full
     * horizontal span. Other pages leave rc unchanged.
     */
    public void adjustRect(Rect rc) {
        if (getCurrentPage() instanceof ContentPageBase) {
            ((ContentPageBase) getCurrentPage()).getContentRect(rc);
            rc.left = getLeft();
            rc.right = getRight();
        }
    }

    /**
     * Only the store page accepts this text; on any other page the call does nothing.
     */
    public void applyToPage(String txt, int serialid) {
        NativePage page = this.getCurrentPage();
        if (page instanceof NovelStorePage)
            ((NovelStorePage) page).applyContent(txt, serialid);
    }

    /**
     * isPlaying picks start or stop, and backKeyRefresh picks the refreshing variant; pages that
     * are not content pages ignore the call.
     */
    public void setPlayState(boolean isPlaying, boolean backKeyRefresh) {
        if (getCurrentPage() instanceof ContentPageBase) {
            if (isPlaying) {
                if (backKeyRefresh) {
                    ((ContentPageBase) getCurrentPage()).startPlayingAndRefresh();
                } else {
                    ((ContentPageBase) getCurrentPage()).startPlaying();
                }
            } else {
                if (backKeyRefresh) {
                    ((ContentPageBase) getCurrentPage()).stopPlayingAndRefresh();
                } else {
                    ((ContentPageBase) getCurrentPage()).stopPlaying();
                }
            }
        }
    }

    public boolean canGoForward() {
        // While a page animation runs, true is returned without checks. Otherwise the current
        // page's own forward history comes first. Failing that, the container goes forward only to
        // an existing later page that is not a chapter list; for example, three pages with
        // currentIndex 2 give false.
        boolean result = true;
        if (!isInAnimation()) {
            NativePage page = this.getCurrentPage();
            if (page == null || !page.canGoForward()) {

                if (pageList == null || currentIndex >= pageList.size() - 1) {
                    result = false;
                } else if (getNextPage() instanceof NovelChapterListPage) {
                    result = false;
                }

            }
        }
        return result;
    }

    public NovelContext getNovelContext() {
        return NovelInterfaceImpl.getInstance().sContext;
    }

    public String getContainerSceneName() {
        return "NovelContainer";
    }

    /**
     * 加载书籍的场景 
     */
    @Override
    public void loadUrl(String url) {
        LogUtils.t("NovelContainer", "loadurl url=" + url + " +++++++");

        // A null or empty URL does nothing at all, including no history record.
        if (!TextUtils.isEmpty(url)) {

            // If decoding throws, this shelf address is used in place of the raw URL.
            String realUrl = "qb://ext/novel/shelf";
            try {
                realUrl = URLDecoder.decode(url);
            } catch (Exception e) {
            }

            // 添加统计url来源
            String req_src = NovelUrlUtils.getReqSrc(realUrl);

            // 原始地址校验不通过时只进书架
            if (realUrl.startsWith("qb://ext/novel") && realUrl.contains("url=")) {
                // The text after "url=" (nPos + 4 skips those four characters) is the original
                // address. If isOriginalUrlAllowed rejects it, the request falls back to the
                // shelf, and stat action 13 is reported only when the request was already a shelf
                // URL.
                int nPos = realUrl.indexOf("url=");

                if (nPos > 0) {
                    String orgUrl = realUrl.substring(nPos + 4);
                    if (!isOriginalUrlAllowed(orgUrl)) {
                        if (realUrl.startsWith("qb://ext/novel/shelf")) {
                            new StatReporter(6, toString()).setData(null, 0).put("req_src", req_src).setAction("13").report("0");
                        }
                        realUrl = "qb://ext/novel/shelf";
                    }
                }
            }

            /* 书城地址关联到正文时，转为书架并打开该书 */
            if (realUrl.startsWith("qb://ext/novel/store")) {

                // The value parseAssociatedUrl leaves in objs[0] is checked as a book id. A store
                // URL with a valid id whose associated address is a content page becomes a shelf
                // URL with openBook=<id>, so the shelf opens that book.
                Object[] objs = { null };
                String      associatedUrl = UrlParseUtils.parseAssociatedUrl(realUrl, objs);
                if (objs[0] != null && NovelInfo.isValidBookId(objs[0].toString())) {
                    if (!TextUtils.isEmpty(objs[0].toString())) {
                        if (associatedUrl.startsWith("qb://ext/novel/content")) {

                            realUrl = UrlUtils.addParamsToUrl("qb://ext/novel/shelf", "openBook=" + objs[0].toString());
                        }
                    }
                }
            }

            // The rewritten URL passes through the context router: prepare first, then resolve,
            // whose result replaces realUrl.
            NovelInterfaceImpl.getInstance().sContext.urlRouter.prepare(realUrl);
            realUrl = NovelInterfaceImpl.getInstance().sContext.urlRouter.resolve(realUrl, null);

            LogUtils.t("NovelContainer", "loadurl url=" + realUrl + " ....... 10");

            // A URL equal to the current one, ignoring case, opens nothing and adds no history;
            // only the shelf case reports a stat.
            if (realUrl.equalsIgnoreCase(getUrl())) // 如果当前的url一样，则不作转换
            {
                if (realUrl.startsWith("qb://ext/novel/shelf")) {
                    new StatReporter(6, toString()).report("");
                }
                return;
            }

            Bundle params = new Bundle();

            // 阅读界面
            if (realUrl.startsWith("qb://ext/novel/content")) {
                // Content URLs carry the book in their query. The page is opened through type 20,
                // which validates the book first.
                params = NovelUrlUtils.parseParams(realUrl);
                params.putBoolean("book_get_novel_info", true);
                String ch_info = params.getString("ch");
                if (!TextUtils.isEmpty(ch_info)) {
                    params.putString("book_url_channel", ch_info);
                }

                openNativePage(20, params, true, null);

            } else if (realUrl.startsWith("qb://ext/novel/personalcenter")) {
                // Personal center uses the config's URL, falling back to a string resource when
                // config is null or the URL is empty. realUrl becomes that web address, so
                // currentUrl and the delayed history record hold it.
                String urls = "";

                NovelSysConfig config = NovelInterfaceImpl.getInstance().sContext.getSysConfig();

                if (config == null) {
                    urls = null;
                } else {
                    urls = config.personalCenterUrl;
                }
                if (TextUtils.isEmpty(urls)) {
                    urls = ResourceUtils.getString(ResString.novel_personal_center_url);
                }
                realUrl = urls;

                params.putString("book_quan_post_info_url", urls);

                params.putBoolean("book_quan_from_titlebar", false);

                openNativePage(36, params, true, null);
            } else if (realUrl.startsWith("qb://ext/novel/store")) {

                params.putString("book_url", realUrl);

                openNativePage(23, params, true, null);

            } else if (realUrl.startsWith("qb://ext/novel/payflow")) {
                // 进入支付流程页
                Bundle tmp = NovelUrlUtils.parseParams(realUrl);
                // Payflow opens no page; it starts a NovelPayFlowController with the id and source
                // from the URL. currentUrl and the delayed history still take this URL.
                String id = tmp.getString("book_id");
                int impcpid = tmp.getInt("book_import_src_cp_id"); // 来源

                tmp.getInt("book_serial_num");
                NovelPayFlowController.PayFlowParams flowParams = new NovelPayFlowController.PayFlowParams(id, impcpid, impcpid);
                NovelPayFlowController controller = new NovelPayFlowController(this.getNovelContext());
                controller.startFlow(flowParams, this, null);

            } else if (realUrl.startsWith("qb://ext/novel/chapterlist")) {
                params = NovelUrlUtils.parseParams(realUrl);
                openNativePage(25, params, true, null);
            } else if (realUrl.startsWith("qb://ext/novel/txwx/shelf")) {
                params = NovelUrlUtils.parseParams(realUrl);
                params.putInt("shelf_cp_id", 18001);
                openNativePage(22, params, true, null);
            } else if (realUrl.startsWith("qb://ext/novel")) {
                params = NovelUrlUtils.parseParams(realUrl);
                params.putString("book_url_channel", req_src);
                openNativePage(22, params, true, null);
                
                if(params.containsKey("openBook"))
                	realUrl = UrlUtils.removeArg(realUrl,"openBook");
            }

            // currentUrl is set on every branch, including payflow and addresses that match no
            // prefix, and the same-URL check above compares against it.
            currentUrl = realUrl;

            // Content URLs are skipped because type 20 writes its own record with the book name.
            // Other URLs are sent as message 2 after 1000 ms.
            if (!realUrl.startsWith("qb://ext/novel/content")) {
                LogUtils.t("NovelContainer", "loadurl addHistory url=" + realUrl);

                // 延迟添加历史记录
                uiHandler.sendMessageDelayed(uiHandler.obtainMessage(2, realUrl), 1000);
            }

            LogUtils.t("NovelContainer", "loadurl url=" + realUrl + " -------");
        }
    }

}
