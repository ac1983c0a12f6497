// Stand-in for the host browser's page-manager type (a page the host's page manager holds).
package com.tencent.mtt.base.page;

public interface PageManager {
}
