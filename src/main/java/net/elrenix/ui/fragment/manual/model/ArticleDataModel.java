package net.elrenix.ui.fragment.manual.model;

/** The answer of api/article/list?id=: one article's content. */
public class ArticleDataModel {
    public Integer status;
    public DataBean data;

    public static class DataBean {
        public String content;
    }
}
