/*
 * Describes an order as a list of print entries plus a density lookup by image index, and either
 * call can fail with EntityNotFoundException. Each OrderAbsModelPrint fixes an article number, an
 * image id, a quantity and a width and height given as length scalars.
 */
package de.brilaro.cewe.prints;

import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.Scalar.UnitDensity;
import com.brilaro.wdg.Scalar.UnitLength;

import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.List;

import std.datasource.abstractions.dao.Id;

public interface PrintsOrderModel {
  List<OrderAbsModelPrint> getPrints() throws EntityNotFoundException;

  /**
   * Returns the resolution/density for the i-th image in this model.
   */
  Scalar<UnitDensity> getResolution(int i) throws EntityNotFoundException;

  /**
   * Every field is final and set only in the constructor, and there are no setters, so an entry
   * cannot change after it is built. Unlike the Print model, the article id here is an int.
   */
  class OrderAbsModelPrint {
    private final int articleId;
    private final Id image;
    private final int quantity;
    private final Scalar<UnitLength> width;
    private final Scalar<UnitLength> height;

    public OrderAbsModelPrint(int articleId, Id image, int quantity, Scalar<UnitLength> width,
                              Scalar<UnitLength> height) {
      this.articleId = articleId;
      this.image = image;
      this.quantity = quantity;
      this.width = width;
      this.height = height;
    }

    public Id getImage() {
      return image;
    }

    public int getArticleId() {
      return articleId;
    }

    public int getQuantity() {
      return quantity;
    }

    public Scalar<UnitLength> getWidth() {
      return width;
    }

    public Scalar<UnitLength> getHeight() {
      return height;
    }
  }
}
