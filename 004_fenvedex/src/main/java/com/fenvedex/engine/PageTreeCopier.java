/*
 * Copies a page tree depth first, so every child page is copied and written before its parent. The
 * page's data gives the child page numbers, and each child gets its own copier that runs at once.
 */
package com.fenvedex.engine;

public final class PageTreeCopier extends PageTask {

    private final PageSource pageSource;
    
    public PageTreeCopier(TaskGroup group, PageSource pageSource, int pageNumber) {
        super(group, 50, pageSource, pageNumber);
        this.pageSource = pageSource;
    }

    @Override
    public void copyPages() {
        Page src = pageSource.getPage(pageNumber);
        try {
            if (src.getEntryCount() > 0) {
                byte[] data = src.getData();
                int n = src.getChildCount();
                for (int i = 1; i <= n; i++) {
                    // The child number is the int stored in the 4 bytes before entry i's offset,
                    // for entries 1 to childCount.
                    int childNumber = ByteReader.readInt(data, src.getOffset(i) - 4);
                    new PageTreeCopier(this, pageSource, childNumber).copyPages();
                }
            }
            Page dest = pageSource.copyPage(src);
            dest.copyEntries(src, src.getChildCount());
            pageSource.writePage(dest);
        } finally {
            // The source page is released even when a copy fails.
            src.release();
        }
    }

}
