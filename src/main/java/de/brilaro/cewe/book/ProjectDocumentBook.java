/*
 * Adds a design style id and a product variant to the base project document and serializes both as
 * XML attributes of a "book" root. Copy, set, hash, equals and hashCode each handle these two
 * fields after the base class has handled the shared document state. The design style is also
 * reported as the book's design-style dependency.
 */
package de.brilaro.cewe.book;

import de.brilaro.cewe.wdyppm.v1.DTDependencies;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.List;

@Root(name = "book")
public class ProjectDocumentBook extends ProjectDocument {


	@Attribute
	private String idDesignStyle;

	@Attribute
	private String productVariant;



	//factory methods



	public static ProjectDocumentBook createEmpty() {
		return new ProjectDocumentBook();
	}

	/**
	 * The base copy fills a new empty book; the two book fields are then copied by hand.
	 */
	public static ProjectDocumentBook createCopy(ProjectDocumentBook book) {
	ProjectDocumentBook projectDocumentBook=createCopyInternal(book,createEmpty());
		projectDocumentBook.idDesignStyle=book.idDesignStyle;
		projectDocumentBook.productVariant=book.productVariant;
		return projectDocumentBook;
	}




	public void setDesignStyle(String idDesignStyle) {
		this.idDesignStyle=idDesignStyle;
	}

	public String getDesignStyle() {
		return idDesignStyle;
	}

	public void setProductVariant(String productVariant) {
		this.productVariant=productVariant;
	}

	public String getProductVariant() {
		return productVariant;
	}

	/**
	 * The plane of the given type of a group, null when the group has none.
	 */
	public Plane getPlane(GroupId groupId, PlaneType type) {
		Group g = getGroup(groupId);
		return g == null ? null : g.getPlane(type);
	}

	/**
	 * Hands out the live group list itself, so changes made to it change this document.
	 */
	List<Group> getGroupsInternal() {
		return groups;
	}
	/*
	 * general methods
	 */

	@Override
	public void hash(HashCalculator calculator) {
		// Both fields are added to the hash after the base state, so changing the design style or
		// the variant changes the hash.
		super.hash(calculator);
		calculator.update(idDesignStyle);
		calculator.update(productVariant);
	}


	public void set(ProjectDocumentBook book) {
		super.set(book);
		this.idDesignStyle=book.idDesignStyle;
		this.productVariant=book.productVariant;
	}

	@Override
	public boolean equals(Object o) {

		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		ProjectDocumentBook book = (ProjectDocumentBook) o;

		// Null-tolerant: two null design styles count as equal, and so do two null variants.
		if (idDesignStyle != null ? !idDesignStyle.equals(book.idDesignStyle) : book.idDesignStyle != null) return false;
		if (productVariant != null ? !productVariant.equals(book.productVariant) : book.productVariant != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (idDesignStyle != null ? idDesignStyle.hashCode() : 0);
		result = 31 * result + (productVariant != null ? productVariant.hashCode() : 0);
		return result;
	}

	@Override
	public synchronized void gatherDependencies(DTDependencies.CCWDependencies outDependencies) {
		super.gatherDependencies(outDependencies);
		// Always reports exactly one design style, even when it is null.
		outDependencies.setDesignStyles(new String[]{getDesignStyle()});



	}

}
