package com.tencent.mtt.external.novel;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** Places the books the start and the tests read: the server stand-in's folder and local TXT / PDF files. */
public final class StartBooks {
    private StartBooks() {
    }

    /** Writes the server's books (1001 free, 1002 with paid chapters after the first two) and points the server at them. */
    public static File placeServerBooks(Context context) throws Exception {
        File dir = new File(System.getProperty("novel.server.dir", new File("target/novel_server").getAbsolutePath()));
        System.setProperty("novel.server.dir", dir.getAbsolutePath());
        dir.mkdirs();
        new File(dir, "read.actions").delete(); // the uploads of an earlier run
        write(new File(dir, "1001.txt"), "书名：山海行记\n作者：林舟\n" + chapters("山海", 5));
        write(new File(dir, "1002.txt"), "书名：云城旧事\n作者：白禾\n免费章节：2\n价格：20\n" + chapters("云城", 6));
        write(new File(dir, "1001.posts"), "1|书友甲|开篇好看\n2|书友乙|等更新\n"); // 1001's community circle; 1002 has none
        write(new File(dir, "1001.offers"), "续读云城旧事|1002|1\n"); // 1001's chapter-buy offer
        return dir;
    }

    /** A local TXT book of several chapters. */
    public static File placeLocalTxt() throws Exception {
        File f = new File("target/books/本地小说.txt");
        f.getParentFile().mkdirs();
        StringBuilder sb = new StringBuilder();
        for (int c = 1; c <= 4; c++) {
            sb.append("第").append(c).append("章 本地第").append(c).append("章\n");
            for (int p = 0; p < 300; p++) {
                sb.append("　　这是本地小说第").append(c).append("章的第").append(p + 1).append("段，故事慢慢展开。\n");
            }
        }
        write(f, sb.toString());
        return f;
    }

    /** A small PDF of three pages whose outline holds 开篇 (page 1) and 结尾 (page 3). */
    public static File placePdf() throws Exception {
        File f = new File("target/books/sample.pdf");
        f.getParentFile().mkdirs();
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        String[] objs = {
            "<< /Type /Catalog /Pages 2 0 R /Outlines 6 0 R >>",
            "<< /Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >>",
            "<< /Type /Outlines /First 7 0 R /Last 8 0 R /Count 2 >>",
            "<< /Title " + pdfText("开篇") + " /Parent 6 0 R /Next 8 0 R /Dest [3 0 R /Fit] >>",
            "<< /Title " + pdfText("结尾") + " /Parent 6 0 R /Prev 7 0 R /A << /S /GoTo /D [5 0 R /Fit] >> >>",
        };
        int[] offsets = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            pdf.append(String.format("%010d 00000 n \n", offsets[i]));
        }
        pdf.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(f, pdf.toString());
        return f;
    }

    /** A PDF text string: UTF-16BE with its byte order mark, in hex. */
    static String pdfText(String text) {
        StringBuilder hex = new StringBuilder("<FEFF");
        for (char c : text.toCharArray()) {
            hex.append(String.format("%04X", (int) c));
        }
        return hex.append(">").toString();
    }

    static String chapters(String name, int count) {
        StringBuilder sb = new StringBuilder();
        for (int c = 1; c <= count; c++) {
            sb.append("第").append(c).append("章 ").append(name).append("之").append(c).append("\n");
            for (int p = 0; p < 40; p++) {
                sb.append("　　").append(name).append("第").append(c).append("章第").append(p + 1).append("段。\n");
            }
        }
        return sb.toString();
    }

    static void write(File f, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
