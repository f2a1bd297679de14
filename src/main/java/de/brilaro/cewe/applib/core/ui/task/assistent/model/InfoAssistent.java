package de.brilaro.cewe.applib.core.ui.task.assistent.model;

import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleCover;
import de.brilaro.cewe.resources.ArticlePaper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * What the user chose so far in a product assistant (photo book, calendar, poster): the product
 * (category, meta group, paper, cover, article), title and name, design style, the photos and
 * the page settings, and where the file picker was left.
 */
public class InfoAssistent implements Serializable {

	private final ArticleCategory mCategory;
	private final ArticleCategory mMetaGroup;
	private ArticlePaper mPaper;
	private ArticleCover mCover;
	private int mIdArticle = -1;
	private String mTitle;
	private String mName;
	private String mStyle;
	private String mCustomDefaultStyle;
	private List<Id> mSelectedPhotos = new ArrayList<>();
	private int mNumTotalPages;
	private int mMaxPhotosPerPage;
	private float mDefaultPhotosPerPage;
	private String mFilePickerSourceId;
	private Id mFilePickerDirectory;
	private Id mFilePickerFirstVisibleFile;

	/**
	 * @param category  the product's article category (e.g. a book format)
	 * @param metaGroup the kind of product it belongs to (photo book, calendar, poster)
	 */
	public InfoAssistent(ArticleCategory category, ArticleCategory metaGroup) {
		mCategory = category;
		mMetaGroup = metaGroup;
	}

	/** A copy with its own photo list. */
	public InfoAssistent(InfoAssistent o) {
		mCategory = o.mCategory;
		mMetaGroup = o.mMetaGroup;
		mPaper = o.mPaper;
		mCover = o.mCover;
		mIdArticle = o.mIdArticle;
		mTitle = o.mTitle;
		mName = o.mName;
		mStyle = o.mStyle;
		mCustomDefaultStyle = o.mCustomDefaultStyle;
		mSelectedPhotos = o.mSelectedPhotos == null ? null : new ArrayList<>(o.mSelectedPhotos);
		mNumTotalPages = o.mNumTotalPages;
		mMaxPhotosPerPage = o.mMaxPhotosPerPage;
		mDefaultPhotosPerPage = o.mDefaultPhotosPerPage;
		mFilePickerSourceId = o.mFilePickerSourceId;
		mFilePickerDirectory = o.mFilePickerDirectory;
		mFilePickerFirstVisibleFile = o.mFilePickerFirstVisibleFile;
	}

	public ArticleCategory getCategory() {
		return mCategory;
	}

	public ArticleCategory getMetaGroup() {
		return mMetaGroup;
	}

	public ArticlePaper getPaper() {
		return mPaper;
	}

	public void setPaper(ArticlePaper paper) {
		mPaper = paper;
	}

	public ArticleCover getCover() {
		return mCover;
	}

	public void setCover(ArticleCover cover) {
		mCover = cover;
	}

	public int getIdArticle() {
		return mIdArticle;
	}

	public void setIdArticle(int idArticle) {
		mIdArticle = idArticle;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	/** The id of the chosen design style. */
	public String getStyle() {
		return mStyle;
	}

	public void setStyle(String style) {
		mStyle = style;
	}

	public void setCustomDefaultStyle(String customDefaultStyle) {
		mCustomDefaultStyle = customDefaultStyle;
	}

	/** The style sheet the chosen design style uses by default, null if none. */
	public String getCustomDefaultStyle() {
		return mCustomDefaultStyle;
	}

	public List<Id> getSelectedPhotos() {
		return mSelectedPhotos;
	}

	public void setSelectedPhotos(List<Id> selectedPhotos) {
		mSelectedPhotos = selectedPhotos;
	}

	/** The chosen number of pages; 0 while none is chosen. */
	public int getNumTotalPages() {
		return mNumTotalPages;
	}

	public void setNumTotalPages(int numTotalPages) {
		mNumTotalPages = numTotalPages;
	}

	public int getMaxPhotosPerPage() {
		return mMaxPhotosPerPage;
	}

	public void setMaxPhotosPerPage(int maxPhotosPerPage) {
		mMaxPhotosPerPage = maxPhotosPerPage;
	}

	public float getDefaultPhotosPerPage() {
		return mDefaultPhotosPerPage;
	}

	public void setDefaultPhotosPerPage(float defaultPhotosPerPage) {
		mDefaultPhotosPerPage = defaultPhotosPerPage;
	}

	public void setFilePickerSourceId(String sourceId) {
		mFilePickerSourceId = sourceId;
	}

	public void setFilePickerDirectory(Id directory) {
		mFilePickerDirectory = directory;
	}

	public void setFilePickerFirstVisibleFile(Id firstVisibleFile) {
		mFilePickerFirstVisibleFile = firstVisibleFile;
	}
}
