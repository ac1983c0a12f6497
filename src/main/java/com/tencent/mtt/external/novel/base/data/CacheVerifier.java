package com.tencent.mtt.external.novel.base.data;

import android.os.Handler;
import android.os.Message;

import com.tencent.mtt.external.novel.base.model.ChapterInfo;
import com.tencent.mtt.external.novel.engine.NovelCacheEngine;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;

import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;

/** Finds the chapters missing from a book's offline cache. */
public class CacheVerifier {
    /**
     * Checks the range given by the params and then sends msg to target with
     * obj = {Boolean gapsFound, NovelInfo, Stack gaps (lowest on top), original msg.obj},
     * arg1 = first missing serial (else the end of the range), arg2 = the book's chapter count.
     * Paid chapters count only when the book is paid or the serial is in paidSerials.
     */
    public static class VerifyTask extends CacheTask {
        public final NovelInfo info;
        public final Stack<Integer> gaps;
        final boolean paid;
        final Map<Integer, Integer> paidSerials;
        final Handler target;
        final Message msg;
        final Params params;
        /** 0..100 of the range checked. */
        public volatile float progress;

        public VerifyTask(NovelInfo info, Stack<Integer> gaps, boolean paid, Map<Integer, Integer> paidSerials,
                          Handler target, Message msg, Params params) {
            this.info = info;
            this.gaps = gaps != null ? gaps : new Stack<Integer>();
            this.paid = paid;
            this.paidSerials = paidSerials;
            this.target = target;
            this.msg = msg;
            this.params = params;
        }

        @Override
        protected void doRun() {
            NovelCacheEngine engine = NovelCacheEngine.getInstance();
            int total = info.serialNum;
            int from = 1, to = total;
            if (params != null && params.type == 3) {
                from = Math.max(1, params.readSerialId);
                to = Math.min(total, params.curSerialId);
            }
            ArrayList<Integer> missing = new ArrayList<Integer>();
            for (int sid = from; sid <= to && !isCancelled(); sid++) {
                ChapterInfo ci = engine.getChapterInfo(info.bookId, sid);
                boolean payable = ci != null && ci.price > 0;
                boolean allowed = !payable || paid || (paidSerials != null && paidSerials.containsKey(sid));
                if (allowed && !engine.hasChapterFile(info.bookId, sid)) missing.add(sid);
                progress = to > from ? (sid - from + 1) * 100f / (to - from + 1) : 100f;
                fireTaskProgress();
            }
            if (isCancelled()) return;
            for (int i = missing.size() - 1; i >= 0; i--) {
                if (!gaps.contains(missing.get(i))) gaps.push(missing.get(i));
            }
            Object original = msg.obj;
            msg.obj = new Object[]{Boolean.valueOf(!gaps.isEmpty()), info, gaps, original};
            msg.arg1 = gaps.isEmpty() ? to : gaps.peek();
            msg.arg2 = total;
            if (target != null) target.sendMessage(msg);
        }
    }
}
