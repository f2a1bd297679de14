/*
 * Turns a design-style XML element into a model with header data (design element id, gsel, numeric
 * id, display name, description) and the style's Pages, Templates and Rulesets. After the parts
 * are parsed, unmarshal first resolves name references in the rulesets and then computes the
 * templates' effective rulesets, both against this object. The gather and find methods hand off to
 * Rulesets or Templates, so they only work after unmarshal or the setters have filled those
 * fields. Layout preloading keeps one handle from a LayoutProvider and replaces or drops it under
 * this object's lock.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.wdyppm.v1.InnerElementString;
import de.brilaro.core.log.Log;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.util.List;

import javax.annotation.Nullable;

import org.w3c.dom.Element;

@Root(name = "designStyleV2")
public class DesignStyleV2 implements CustomUnmarshalling{
	String mDisplayName;
	String mDescription;
	String mDesignElementId;
	GSELEnum mGsel;
	int mId;
	Pages mPages;
	Templates mTemplates;
	Rulesets mRulesets;
	
	/**
	 * Placeholder texts used when the header has no language entry, or the first entry lacks a
	 * name or description.
	 */
	private final String NO_DESCRIPTION = "NO DESCRIPTION";
	private final String NO_NAME = "NO NAME";
	
	/**
	 * Handle to the currently loaded layout filters, or null when none are held; only read and
	 * written inside the synchronized methods below.
	 */
	LayoutProvider.LayoutFilterRef mPreparedLayouts;
	public synchronized void preloadLayouts(LayoutProvider layoutProvider, @Nullable OrientationEnum orientation){
		// The new handle is loaded before the old one is dropped, so if loading throws, the
		// previous handle stays in place and usable.
		LayoutProvider.LayoutFilterRef prepared = layoutProvider.loadLayoutFilters(gatherRequiredLayoutCollections(orientation));
		dropPreloadedLayouts();
		mPreparedLayouts = prepared;
	}
	public synchronized void dropPreloadedLayouts(){
		// The field is cleared after drop, so a second call does nothing instead of dropping the
		// same handle twice.
		if(mPreparedLayouts!=null) {
			mPreparedLayouts.drop();
			mPreparedLayouts=null;
		}
	}
	/**
	 * With mRulesets still null (before unmarshal or setRulesets), this and the other ruleset
	 * lookups throw NullPointerException.
	 */
	public String[] gatherRequiredPassepartouts(){
		return mRulesets.gatherRequiredPassepartouts();
	}
	public String[] gatherRequiredLayoutCollections(@Nullable OrientationEnum orientation){
		return mTemplates.gatherRequiredLayoutCollections(orientation);
	}
	public String[] gatherRequiredFonts(){
		return mRulesets.gatherRequiredFonts();
	}
	public String[] gatherRequiredBackgrounds(){
		return mRulesets.gatherRequiredBackgrounds();
	}
	public String[] gatherRequiredCliparts(){
		return mRulesets.gatherRequiredCliparts();
	}
	public String getDesignElementId() {
		return mDesignElementId;
	}
	public void setDesignElementId(String designElementId) {
		this.mDesignElementId = designElementId;
	}
	public GSELEnum getGsel() {
		return mGsel;
	}
	public void setGsel(GSELEnum gsel) {
		this.mGsel = gsel;
	}
	public int getId() {
		return mId;
	}
	public void setId(int id) {
		this.mId = id;
	}
	public Pages getPages() {
		return mPages;
	}
	public void setPages(Pages pages) {
		this.mPages = pages;
	}
	public Templates getTemplates() {
		return mTemplates;
	}
	public void setTemplates(Templates templates) {
		this.mTemplates = templates;
	}
	public Rulesets getRulesets() {
		return mRulesets;
	}
	public void setRulesets(Rulesets rulesets) {
		this.mRulesets = rulesets;
	}
	public Ruleset getRuleset(String rulesetName) {
		return mRulesets.getRuleset(rulesetName);
	}
	
	public String getDisplayName() {
		return mDisplayName;
	}
	public void setDisplayName(String displayName) {
		this.mDisplayName = displayName;
	}
	public String getDescription() {
		return mDescription;
	}
	public void setDescription(String description) {
		this.mDescription = description;
	}

	public Borders.Border findBorder(String borderName){
		return mRulesets.findBorder(borderName);
	}
	public DesignElement findClipart(String clipartName){
		return mRulesets.findClipart(clipartName);
	}
	public DesignElement findPassepartout(String passepartoutName){
		return mRulesets.findPassepartout(passepartoutName);
	}
	@Override
	public void unmarshal(Element t) throws UnmarshallingException {
		try {
			XML obj = new XMLUnmarshaller().unmarshal(t, XML.class);
			
			if(obj.header!=null){
				// An absent designElementId element yields null; a present one is trimmed.
				mDesignElementId = (obj.header.designElementId!=null)?obj.header.designElementId.getValue().trim():null;
				if(obj.header.gsel!=null) {
					// Without a gsel element the field is reset to null instead of keeping an
					// earlier value.
					mGsel = GSELEnum.fromXML(obj.header.gsel.getValue().trim());
				} else {
					mGsel = null;
				}
				if(obj.header.id!=null) {
					// Parsed as long, then cast to int, so values outside int range wrap; for
					// example 4294967297 becomes 1. Non-numeric text throws and is wrapped below.
					// Without an id element mId keeps its prior value, 0 on a fresh object.
					mId = (int)Long.parseLong(obj.header.id.getValue().trim());
				}
			}
			
			mPages = obj.pages;
			mTemplates = obj.templates;
			mRulesets = obj.rulesets;
			
			// Placeholders are set first so they remain whenever the language data is missing or
			// incomplete.
			mDisplayName = NO_NAME;
			mDescription = NO_DESCRIPTION;
			
			if (obj.header == null || obj.header.languages == null || obj.header.languages.isEmpty()) {
				Log.w(getClass(), "Style is missing some header-fields!");
			} else {
				// Only the first language entry is read; its name and description are taken
				// without trimming.
				XML.Header.Language lang = obj.header.languages.get(0);
				if (lang.name != null) {
					mDisplayName = lang.name.getValue();
				}
				if (lang.desc != null) {
					mDescription = lang.desc.getValue();
				}
			}
			
			// we need full set of rulesets at hand for processing references
			mRulesets.processReferences(this);
			// now we can compute effective ruleset-templates
			mTemplates.computeEffectiveRulesets(this);
		} catch (Exception e) {
			// Every failure, including a bad id, a null rulesets or templates part, or an
			// unresolved reference, reaches the caller as UnmarshallingException.
			throw new UnmarshallingException(e);
		}
	}
	
    /**
     * Intermediate binding filled by XMLUnmarshaller from the annotated fields; unmarshal copies
     * its content into the typed fields above.
     */
    @Root(name="__designStyleV2")
    public static class XML {
        @de.brilaro.xml.serializer.reflection.Element
        Header header;
        @de.brilaro.xml.serializer.reflection.Element
        Pages pages;
        @de.brilaro.xml.serializer.reflection.Element
        Templates templates;
        @de.brilaro.xml.serializer.reflection.Element
        Rulesets rulesets;
        
        
        @Root(name="__dsv2_header")
        public static class Header{
        	@de.brilaro.xml.serializer.reflection.Element(name="designElementId")
        	InnerElementString designElementId;
        	@de.brilaro.xml.serializer.reflection.Element(name="gsel")
        	InnerElementString gsel;
        	@de.brilaro.xml.serializer.reflection.Element(name="id")
        	InnerElementString id;
        	/**
        	 * Each language child carries its own name and description elements; unmarshal uses
        	 * only index 0.
        	 */
        	@ElementList(entry="language")
        	List<Language> languages;
        	
        	@Root(name="language")
        	public static class Language{
        		@de.brilaro.xml.serializer.reflection.Element(name="name")
        		InnerElementString name;
        		@de.brilaro.xml.serializer.reflection.Element(name="description")
        		InnerElementString desc;
        		@Attribute
        		String value;
        	}
		}
    }
}
