package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * Die Class Addresses. Bündelt die eigentlichen Adressen für Käufer und Empfänger.
 * 
 * 
 * 
 */
@Root(
name = "addresses"
)
public class Addresses implements Cloneable
{
  /** Die Liste der Adressen. */
  @ElementList(entry = "address")
  private List<Address> addresses;

  /**
   * Die getAddresses.
   * 
   * @return List<Address> Liste der Adressen
   */
  public List<Address> getAddresses()
  {
    return this.addresses;
  }

  /**
   * Setzt die Adressen.
   * 
   * @param addresses List<Address> Adressen
   */
  public void setAddresses(List<Address> addresses)
  {
    this.addresses = addresses;
  }

  /**
   * Findet Adresse anhand ihrer ID.
   * 
   * @param id
   * @return Address oder null wenn nicht vorhanden
   */
  public Address getById(long id)
  {
    // A null address list gives null here and in the other lookups, the same as no match.
    if (this.addresses == null)
    {
      return null;
    }
    int size = this.addresses.size();
    Address address;
    for (int i = 0; i < size; i++)
    {
      address = this.addresses.get(i);
      // The first address with this id wins if ids repeat.
      if (address.getId() == id)
      {
        return address;
      }
    }
    return null;
  }

  /**
   * Liefert Adresse anhand ihrer Zählnummer (bezogen auf Liste der Adressen).
   * 
   * @param no int die Zählnummer (bezogen auf Liste der Adressen)
   * @return Address oder null wenn nicht vorhanden
   */
  public Address getByNo(int no)
  {
    if (this.addresses == null)
    {
      return null;
    }
    int size = this.addresses.size();
    Address address;
    for (int i = 0; i < size; i++)
    {
      address = this.addresses.get(i);
      // Compares against each address's own getNo(), not the position in the list. An entry at
      // index 0 may carry any number.
      if (address.getNo() == no)
      {
        return address;
      }
    }
    return null;
  }
  
  /**
   * Holt Adresse anhand ihres Typs.
   *
   * @param type the type
   * @return address
   */
  public Address getByType(String type)
  {
    if (this.addresses == null)
    {
      return null;
    }
    int size = this.addresses.size();
    Address address;
    for (int i = 0; i < size; i++)
    {
      address = this.addresses.get(i);
      // Matches the first address whose type equals the argument exactly. The comparison is
      // case-sensitive.
      if (address.getType().equals(type))
      {
        return address;
      }
    }
    return null;
  }

  /**
   * Klont diese Instanz.
   * 
   * @return this.clone()
   */
  @Override
  public Addresses clone()
  {
    Addresses clond = new Addresses();
    if (this.addresses == null)
    {
      return clond;
    }
    // Each Address is cloned into a new list. Changes to the copy's entries therefore do not reach
    // this instance.
    clond.addresses = new ArrayList<Address>(this.addresses.size());
    for (Address a : this.addresses)
    {
      clond.addresses.add(a.clone());
    }
    return clond;
  }

}
