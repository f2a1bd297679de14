package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

/**
 * Die Class AddOns. Angebot von Zubehör-Artikeln bei der Bestellung
 * 
 * 
 * 
 */
@Root(
name = "add_ons"
)
public class AddOns implements Serializable
{
  /** Die Add ons. */
  @ElementList(entry = "add_on")
  private List<AddOn> addOns;

  /**
   * Die getAddOns.
   * 
   * @return Liste der AddOns
   */
  public List<AddOn> getAddOns()
  {
    return this.addOns;
  }

  /**
   * Setzt die AddOns.
   * 
   * @param addOns AddOns
   */
  public void setAddOns(List<AddOn> addOns)
  {
    this.addOns = addOns;
  }

  /**
   * Findet AddOn zu Artikel.
   * 
   * @param productClass the product class
   * @param article_id Artikel-ID
   * @return AddOn oder null wenn nicht vorhanden
   */
  public AddOn findAddOn(String productClass, int article_id)
  {
    // If no add-on list was ever set, this returns null, the same as when nothing matches.
    if (this.addOns == null)
    {
      return null;
    }
    else
    {
      int size = this.addOns.size();
      for (int i = 0; i < size; i++)
      {
        AddOn addOn = this.addOns.get(i);
        // productClass must not be null, because equals is called on it. Add-ons for any other
        // product class are skipped.
        if (!productClass.equals(addOn.getProductClass()))
        {
          continue;
        }
        // An add-on with no linked-article list never matches, even when its product class does.
        if (addOn.getLinkedArticles() != null && addOn.getLinkedArticles().getLinkedArticles() != null)
        {
          int size2 = addOn.getLinkedArticles().getLinkedArticles().size();
          for (int j = 0; j < size2; j++)
          {
            if (addOn.getLinkedArticles().getLinkedArticles().get(j).getId() == article_id)
            {
              // The first matching add-on in list order is returned. Later add-ons that link the
              // same article are never reached.
              return addOn;
            }
          }
        }
      }
      return null;
    }
  }

}
