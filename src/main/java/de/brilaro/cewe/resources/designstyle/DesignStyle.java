/*
 * Models a design style read from XML: ids, name, fonts, background, layouts, layout variants,
 * clipart, passepartouts and an optional border. Most accessors synchronize on the instance. They
 * turn optional nested parts into arrays or lists and return empty results instead of null when
 * parts are missing. Layout variants can come from two places, and the getters choose between them
 * in different orders. getFixedLayoutsFor picks the first page set whose filter matches and
 * returns the layout ids of its matching pages.
 */
package de.brilaro.cewe.resources.designstyle;

import com.brilaro.wdg.Color;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.InnerElementInt;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

@Root(name = "DesignStyle")
public class DesignStyle implements Serializable
{
	@Attribute
	private int    designElementId;
	@Attribute
	private String designElementType;

	@Element(name = "layoutvariants")
	private LayoutVariants layoutvariants;
	@Element(name="layouts")
	private Layouts layouts;

	@Element
	private InnerElementInt       id;
	@Element
	private InnerElementString    name;
	@Element
	private InnerElementString    description;
	@Element
	private DesignStyleFonts      fonts;
	@Element
	private DesignStyleBackground background;



	/**
	 * Starts non-null, so getPassepartouts works even when the XML has no passepartout element,
	 * although its items may still be null.
	 */
	@Element(name="passepartout")
	private Passepartout passepartouts = new Passepartout();
	
	@Element(name="clipart")
	private Clipart clipart;
	
	@Element(name="border")
	private Border border;

	public enum Alignment
	{
		LEFT,
		CENTER,
		RIGHT
	}

	public String getDesignElementType()
	{
		return designElementType;
	}

	public void setDesignElementType(String designElementType)
	{
		this.designElementType = designElementType;
	}

	public int getDesignElementId()
	{
		return designElementId;
	}

	public void setDesignElementId(int designElementId)
	{
		this.designElementId = designElementId;
	}

	public InnerElementString getName()
	{
		return name;
	}

	public void setName(InnerElementString name)
	{
		this.name = name;
	}
	public InnerElementInt getId()
	{
		return id;
	}

	public void setId(InnerElementInt id)
	{
		this.id = id;
	}

	public InnerElementString getDescription()
	{
		return description;
	}

	public void setDescription(InnerElementString description)
	{
		this.description = description;
	}

	public DesignStyleFonts getFonts()
	{
		return fonts;
	}

	public void setFonts(DesignStyleFonts fonts)
	{
		this.fonts = fonts;
	}

	public DesignStyleBackground getBackground()
	{
		return background;
	}

	public void setBackground(DesignStyleBackground background)
	{
		this.background = background;
	}

	public List<InnerElementString> getLayoutVariants()
	{
		return getLayoutvariants();
	}

	/**
	 * Creates the LayoutVariants holder on first use, then passes the list to it.
	 */
	public synchronized void setLayoutVariants(List<InnerElementString> layoutVariants)
	{
		if(layoutvariants == null)
		{
			layoutvariants = new LayoutVariants();
		}
		this.layoutvariants.setLayoutvariants(layoutVariants);
	}
	
	/**
	 * Prefers this style's own non-empty layoutvariants list, then the non-empty variants inside
	 * layouts. Otherwise it returns a new empty list that is not stored.
	 */
	public synchronized List<InnerElementString> getLayoutvariants()
	{
		// layout variants may be defined either inside layouts or as layoutvariants,
		// so we have to double check here
		if(layoutvariants != null && layoutvariants.getLayoutvariants().size() > 0)
		{
			return layoutvariants.getLayoutvariants();
		}
		else if(layouts != null && layouts.getVariants() != null&& layouts.getVariants().getVariants() != null && layouts.getVariants().getVariants().size() > 0)
		{
			return layouts.getVariants().getVariants();
		}
		
		return new ArrayList<>();
	}
	
	/**
	 * Delegates so that both setter names share the lazy holder creation.
	 */
	public void setLayoutvariants(List<InnerElementString> layoutvariants)
	{
		this.setLayoutVariants(layoutvariants);
	}

	public Clipart getClipart()
	{
		return clipart;
	}

	public Passepartout getPassepartouts()
	{
		return passepartouts;
	}

	public synchronized void setClipart(Clipart clipart)
	{
		this.clipart = clipart;
	}

	public synchronized void setPassepartouts(Passepartout clipart)
	{
		this.passepartouts = clipart;
	}

	/**
	 * True only when the items exist and the list is non-empty.
	 */
	public synchronized boolean hasClipart()
	{
		return clipart != null && clipart.getItems()!= null && clipart.getItems().size() > 0;
	}

	public synchronized boolean hasPassepartouts()
	{
		return passepartouts != null && passepartouts.getItems()!= null && passepartouts.getItems().size() > 0;
	}
	
	/**
	 * Returns a new array containing the designelementids as strings, not as ints!
	 * Never returns null.
	 */
	public @NotNull synchronized String[] getClipartDesignElementIds(){
		// Locks this style and then the clipart while copying the ids. The ids come out in item
		// order, duplicates included.
		ArrayList<String> matches = new ArrayList<>(8);
		if(clipart != null){
			synchronized(clipart){
				List<Clipart.Item> items = clipart.getItems();
				if(items != null){
					for(Clipart.Item item : items){
						matches.add(item.getDesignElementId());
					}
				} // if items != null
			} // synchronized(clipart)
		} // if clipart != null
		return matches.toArray(new String[matches.size()]);
	}
	
	public Layouts getLayouts()
	{
		return layouts;
	}

	/**
	 * Reads the set of subcategories.
	 */
	public synchronized String[] getLayoutSubcategories(){
		// the caller wants only the subcategories as a string array where no further knowledge about its structure
		// is needed
		ArrayList<String> matches = new ArrayList<>(8);
		// Unlike getLayoutvariants, the variants inside layouts win here, and this style's own
		// list is used even when it is empty. Each value is taken through getValue, so variants a
		// and b give {"a","b"}.
		if(layouts != null && layouts.getVariants() != null && layouts.getVariants().getVariants() != null && layouts.getVariants().getVariants().size() != 0){
			for(InnerElementString item: layouts.getVariants().getVariants())
				matches.add(item.getValue());
		} else if(layoutvariants != null && layoutvariants.getLayoutvariants() != null){
			for(InnerElementString item: layoutvariants.getLayoutvariants())
				matches.add(item.getValue());
		}
		
		return matches.toArray(new String[matches.size()]);
	}

	/**
	 * Returns the layout IDs of the first page set whose filter matches, restricted to the pages whose
	 * filter matches as well, or an empty array if no page set matches.
	 */
	public synchronized String[] getFixedLayoutsFor(CWResources cwResources, ProjectDocument projectDocument, GroupId typeGroupId, Alignment alignment) throws EntityNotFoundException{
		ArrayList<String> matches = new ArrayList<>(8);
		if(layouts != null && layouts.getPages() != null){
			List<Layouts.Pages.PageSet> pageSets = layouts.getPages().getPageSets();
			// Page sets are tried in order. A set without a filter always matches and ends the
			// search, so any later sets are never examined.
			for(Layouts.Pages.PageSet pageSet : pageSets){
				// if pageSet.getFilter() != null and if that filter does not match, do not consider further from the given position.
				if(pageSet.getFilter() == null || pageSet.getFilter().filterMatches(cwResources, projectDocument, typeGroupId, alignment)){
					List<Layouts.Pages.PageSet.Page> pages = pageSet.getPages();
					if(pages != null)
						for(Layouts.Pages.PageSet.Page page: pages){
							// Pages without a filter are always included, and pages with a null
							// layout are skipped. For example, if set A's filter fails and set B
							// has no filter, B's pages p1 (layout "x") and p2 (filter fails) give
							// {"x"}.
							if(page.getFilter() == null || page.getFilter().filterMatches(cwResources, projectDocument, typeGroupId, alignment)){
								String attrLaunchLayout = page.getLayout();
								if(attrLaunchLayout != null){
									matches.add(attrLaunchLayout);
								} // attrLaunchLayout == null
							} // page.filterMatches
						} // foreach page
					// The first matching set is final even if it yields no ids.
					break; // iterating over pageSets done
				} // pageSet.filterMatches 
			} // foreach pageSet 
		} // if layouts != null && pages != null
		
		return matches.toArray(new String[matches.size()]);		
	}
	
	public Border getBorder(){
		return border;
	}
	
	@Root(name="border")
	public static class Border{
		@Attribute
		Float offset;
		
		@Attribute
		String enabled;
		
		@Attribute
		String applySpotColor;
		
		@Attribute
		String color;
		
		@Attribute
		Float width;
		
		/**
		 * A null offset reads as 0.
		 */
		public float offset(){
			return offset != null && offset.floatValue() != 0 
					? offset.floatValue()
					: 0f;
		}
		
		/**
		 * Only the exact strings "1" or "true" count, so "TRUE", "yes" or null read as false.
		 */
		public boolean enabled(){
			return (enabled != null && (enabled.equals("1") || enabled.equals("true")));
		}
		
		public boolean applySpotColor(){
			return (applySpotColor != null && (applySpotColor.equals("1") || applySpotColor.equals("true")));
		}
		
		/**
		 * A missing color gives 0; any other text is handed to Color.parseColor.
		 */
		public int color(){
			return color == null ? 0 : Color.parseColor(color);
		}
		
		/**
		 * A null width gives 0; otherwise the Float is unboxed.
		 */
		public float width(){
			return width == null ? 0 : width;
		}
	}
	
	/**
	 * Reuses the Clipart structure under a different root name.
	 */
	@Root(name="passepartouts")
	public static class Passepartout extends Clipart{}
}
