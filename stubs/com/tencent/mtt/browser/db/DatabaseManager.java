// Stand-in for the host browser's database manager: the current user's database.
package com.tencent.mtt.browser.db;

import com.tencent.mtt.browser.db.user.UserDatabase;

public class DatabaseManager {
    private static UserDatabase sUserDb;

    public static synchronized UserDatabase getUserDatabase() {
        if (sUserDb == null) sUserDb = new UserDatabase("user_novel.db");
        return sUserDb;
    }
}
