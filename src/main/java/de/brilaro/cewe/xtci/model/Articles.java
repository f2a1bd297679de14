package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;

import java.io.Serializable;
import java.util.List;

public class Articles implements Serializable {
    @ElementList(entry = "article")
    private List<Article> articles;

    public List<Article> getArticles() {
        return articles;
    }

    public void setArticles(List<Article> articles) {
        this.articles = articles;
    }

}
