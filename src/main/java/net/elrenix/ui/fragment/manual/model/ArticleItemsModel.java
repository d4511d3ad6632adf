package net.elrenix.ui.fragment.manual.model;

import java.util.List;

/** The answer of api/article/list_table: the categories, each with its articles. */
public class ArticleItemsModel {
    public Integer status;
    public String msg;
    public List<DataBean> data;

    public static class DataBean {
        public String categoryTitle;
        public List<ArticleBean> article;

        public static class ArticleBean {
            public int id;
            public String title;
            /** "md" (or none), "lua" or "url". */
            public String type;
        }
    }
}
