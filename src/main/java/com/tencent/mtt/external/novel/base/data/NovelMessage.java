/*
 * Mutable carrier for one reply or event. The constructor sets only success and type. The sender
 * fills any other field it needs, and the rest keep Java defaults, except showTip, which starts
 * true. toString prints a short summary for logs.
 */
package com.tencent.mtt.external.novel.base.data;

import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;

/** A server reply or local event, dispatched to every listener of the request layer. */
public class NovelMessage {
    public int type;
    public boolean success;
    public String bookId;
    public Object data;
    public int retCode;
    /**
     * Boxed, so null means no code was set.
     */
    public Integer errorCode;
    public int errorType;
    public int shelfCpId;
    public Integer[] cpIds;
    public int sourceType;
    public int bookType;
    /**
     * The request that led to this reply, if the sender set it.
     */
    public ContentRequest request;
    public Object optExtra;
    public int action;
    public int requestAction;
    public int fetchAction;
    public int requestType;
    public int offlineType;
    public boolean finished;
    public boolean fromNetwork;
    public boolean refreshUi;
    /**
     * The only field that starts at a non-default value, so tips show unless a sender turns them
     * off.
     */
    public boolean showTip = true;
    public int serialId;
    public int realSerialId;
    public int chapterId;
    public boolean chapterDiff;
    public int serialNum;
    public int latestChapterId;
    public String latestChapterName;
    public int latestChapterSerial;
    public ArrayList chapters;
    public int callbackId;
    public String midasExtra;
    public Stack<Integer> chapterStack;
    public Map<Integer, Integer> chapterSerialMap;

    public NovelMessage(boolean success, int type) {
        this.success = success;
        this.type = type;
    }

    @Override
    public String toString() {
        // Prints only type, success, bookId and serialId.
        return "NovelMessage[type=" + type + ",success=" + success + ",bookId=" + bookId + ",serialId=" + serialId + "]";
    }
}
