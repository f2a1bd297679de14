package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * The Class DebitInfo.
 * 
 * 
 */
@Root(
name = "debit_info"
)
public class DebitInfo implements Serializable
{

  /**
   * Kontoinhaber.
   */
  @Attribute(
  required = true,
  name = "debit_holder",
  chars = 80
  )
  private String debitHolder;

  /**
   * Bankname.
   */
  @Attribute(
  required = true,
  name = "debit_bankname",
  chars = 80
  )
  private String debitBankname;

  /**
   * Bankleitzahl.
   */
  @Attribute(
  required = true,
  name = "debit_bankcode",
  chars = 8
  )
  private String debitBankcode;

  /**
   * Kontonummer.
   */
  @Attribute(
  required = true,
  name = "debit_account_number",
  chars = 16
  )
  private String debitAccountNumber;

  /**
   * Hashcode berechnen.
   */
  @Override
  public int hashCode()
  {
    // Combines the four fields in declaration order, with null counting as 0. With all four null
    // the result is 31^4 = 923521. Reordering the lines changes every hash.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((this.debitHolder == null) ? 0 : this.debitHolder.hashCode());
    result = prime * result + ((this.debitBankname == null) ? 0 : this.debitBankname.hashCode());
    result = prime * result + ((this.debitBankcode == null) ? 0 : this.debitBankcode.hashCode());
    result = prime * result + ((this.debitAccountNumber == null) ? 0 : this.debitAccountNumber.hashCode());
    return result;
  }

  /**
   * Getter.
   * 
   * @return the debitHolder
   */
  public String getDebitHolder()
  {
    return this.debitHolder;
  }

  /**
   * Setter.
   * 
   * @param debitHolder the debitHolder to set
   */
  public void setDebitHolder(String debitHolder)
  {
    // The setters assign as given. They check neither the required flag nor the chars limit
    // declared in the field annotations, e.g. 8 for the bank code and 16 for the account number.
    this.debitHolder = debitHolder;
  }

  /**
   * Getter.
   * 
   * @return the debitBankname
   */
  public String getDebitBankname()
  {
    return this.debitBankname;
  }

  /**
   * Setter.
   * 
   * @param debitBankname the debitBankname to set
   */
  public void setDebitBankname(String debitBankname)
  {
    this.debitBankname = debitBankname;
  }

  /**
   * Getter.
   * 
   * @return the debitBankcode
   */
  public String getDebitBankcode()
  {
    // The value is held as a String, so leading zeros in the bank code are kept.
    return this.debitBankcode;
  }

  /**
   * Setter.
   * 
   * @param debitBankcode the debitBankcode to set
   */
  public void setDebitBankcode(String debitBankcode)
  {
    this.debitBankcode = debitBankcode;
  }

  /**
   * Getter.
   * 
   * @return the debitAccountNumber
   */
  public String getDebitAccountNumber()
  {
    // The value is held as a String rather than a number, so leading zeros in the account number
    // survive.
    return this.debitAccountNumber;
  }

  /**
   * Setter.
   * 
   * @param debitAccountNumber the debitAccountNumber to set
   */
  public void setDebitAccountNumber(String debitAccountNumber)
  {
    this.debitAccountNumber = debitAccountNumber;
  }

}
