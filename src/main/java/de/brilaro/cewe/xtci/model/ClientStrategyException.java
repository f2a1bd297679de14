package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * Die Class ClientStrategyException. Bündelt mögliche Applikationsspezifische Feineinstellungen
 * 
 * 
 */
@Root(
name = "client_strategy_exception"
)
public class ClientStrategyException implements Serializable
{

  /**
   * Gibt an, was im Schritt &quot;Passwort vergessen&quot; passiert.
   * " ERROR: Tritt nie auf
   * send: Zugangsdaten werden verschickt
   * reset: Me@Ce mit Zugangsdaten ohne Stammdaten
   * new_password: Neues Passwort wird verschickt"
   */
  @Attribute(
  name = "password_strategy"
  )
  private String passwordStrategy;

  /** Ziel der Mail die verschickt wird, wenn das Passwort neu gestetzt wurde. */
  @Attribute(
  name = "password_target"
  )
  private String passwordTarget;

  /**
   * Gibt an, was beim anmelden am MPS passieren soll, wenn ein Benutzer kommt, der noch nicht
   * existiert.
   * "send_mail: Email mit Daten verschicken
   * st_register_valid_account: Warnung und ins Me@Ce
   * st_register_invalid_account: Warnung und ins Me@Ce
   * mp_register: Registrierung direkt im MP, dann weiter im Me@Ce."
   */
  @Attribute(
  name = "connect_strategy"
  )
  private String connectStrategy;

  /**
   * Gibt an, ob ein &quot;Bearbeiten&quot; Button im Fächer Platzhalter angezeigt werden soll.
   * show_portal: Anzeigen
   * not_show_portal: Nicht anzeigen
   */
  @Attribute(
  name = "my_account_strategy"
  )
  private String myAccountStrategy;

  /** Ziel des &quot;Bearbeiten&quot; Buttons falls vorhanden. */
  @Attribute(
  name = "my_account_target"
  )
  private String myAccountTarget;

  /**
   * Definiert, ob ein Benutzer seine Zugangsdaten editieren darf
   * user_can_edit_logindata: Benutzer darf Zugangsdaten editieren
   * user_cant_edit_logindata: Benutzer darf Zugangsdaten nicht editieren
   */
  @Attribute(
  name = "logindata_editing"
  )
  private String logindataEditing;

  /**
   * Kept as a String like the other strategy fields. This class does no conversion, so callers
   * interpret the attribute text themselves.
   */
  @Attribute(
  name = "show_agb_checkbox"
  )
  private String showAgbCheckbox;

  /**
   * Paired with userinsert_target below, as password_strategy pairs with password_target and
   * my_account_strategy with my_account_target.
   */
  @Attribute(
  name = "userinsert_strategy"
  )
  private String userinsertStrategy;

  /**
   * This setter is spelled setUserinserStrategy while the getter is getUserinsertStrategy. Callers
   * must use the names as they stand, and renaming either changes the public interface.
   */
  public void setUserinserStrategy(String userinsertStrategy)
  {
    this.userinsertStrategy = userinsertStrategy;
  }

  /**
   * Getter.
   * 
   * @return the userinsert_strategy
   */
  public String getUserinsertStrategy()
  {
    return this.userinsertStrategy;
  }

  /**
   * Setter.
   * 
   * @param userinserTarget the userinserTarget to set
   */
  public void setUserinsertTarget(String userinserTarget)
  {
    this.userinsertTarget = userinserTarget;
  }

  /**
   * Getter.
   * 
   * @return the userinserTarget
   */
  public String getUserinsertTarget()
  {
    return this.userinsertTarget;
  }

  /**
   * Declared after its accessors. Attribute order has no meaning in XML, so moving field
   * declarations does not change the document.
   */
  @Attribute(
  name = "userinsert_target"
  )
  private String userinsertTarget;

  /**
   * Die getPasswordStrategy.
   * 
   * @return Passwort Strategie
   */
  public String getPasswordStrategy()
  {
    // Returns the raw attribute text, e.g. "send" or "new_password". No value is checked against
    // the list in the field comment.
    return this.passwordStrategy;
  }

  /**
   * Setzt die Passwort Strategie.
   * 
   * @param passwordStrategy Passwort Strategie
   */
  public void setPasswordStrategy(String passwordStrategy)
  {
    // Stores any string, null included. Values outside the documented list are not rejected.
    this.passwordStrategy = passwordStrategy;
  }

  /**
   * Die passwordTarget.
   * 
   * @return Passwort Target
   */
  public String getPasswordTarget()
  {
    return this.passwordTarget;
  }

  /**
   * Setzt das Passwort Target.
   * 
   * @param passwordTarget Passwort Target
   */
  public void setPasswordTarget(String passwordTarget)
  {
    this.passwordTarget = passwordTarget;
  }

  /**
   * Die getConnectStrategy.
   * 
   * @return the connectStrategy
   */
  public String getConnectStrategy()
  {
    return this.connectStrategy;
  }

  /**
   * Setzt die connectStrategy.
   * 
   * @param connectStrategy the connectStrategy
   */
  public void setConnectStrategy(String connectStrategy)
  {
    this.connectStrategy = connectStrategy;
  }

  /**
   * Die getMyAccountStrategy.
   * 
   * @return the myAccountStrategy
   */
  public String getMyAccountStrategy()
  {
    return this.myAccountStrategy;
  }

  /**
   * Setzt die myAccountStrategy.
   * 
   * @param myAccountStrategy the myAccountStrategy
   */
  public void setMyAccountStrategy(String myAccountStrategy)
  {
    this.myAccountStrategy = myAccountStrategy;
  }

  /**
   * Die getMyAccountTarget.
   * 
   * @return the myAccountTarget
   */
  public String getMyAccountTarget()
  {
    return this.myAccountTarget;
  }

  /**
   * Setzt die myAccountTarget.
   * 
   * @param myAccountTarget the myAccountTarget
   */
  public void setMyAccountTarget(String myAccountTarget)
  {
    this.myAccountTarget = myAccountTarget;
  }

  /**
   * Die getLogindataEditing.
   * 
   * @return the logindataEditing
   */
  public String getLogindataEditing()
  {
    // Per the field comment this is user_can_edit_logindata or user_cant_edit_logindata, but it is
    // not validated here.
    return this.logindataEditing;
  }

  /**
   * Setzt die logindataEditing.
   * 
   * @param logindataEditing the logindataEditing
   */
  public void setLogindataEditing(String logindataEditing)
  {
    this.logindataEditing = logindataEditing;
  }

  /**
   * Die getShowAgbCheckbox.
   * 
   * @return the showAgbCheckbox
   */
  public String getShowAgbCheckbox()
  {
    return this.showAgbCheckbox;
  }

  /**
   * Setzt die showAgbCheckbox.
   * 
   * @param showAgbCheckbox the showAgbCheckbox
   */
  public void setShowAgbCheckbox(String showAgbCheckbox)
  {
    this.showAgbCheckbox = showAgbCheckbox;
  }

  /**
   * Getter.
   * 
   * @return the appId
   */
  public String getAppId()
  {
    // appId, appSec and connectTarget are declared below their accessors. They take part in
    // hashCode and equals like every other field.
    return this.appId;
  }

  /**
   * Setter.
   * 
   * @param appId the appId to set
   */
  public void setAppId(String appId)
  {
    this.appId = appId;
  }

  /**
   * Getter.
   * 
   * @return the appSec
   */
  public String getAppSec()
  {
    return this.appSec;
  }

  /**
   * Setter.
   * 
   * @param appSec the appSec to set
   */
  public void setAppSec(String appSec)
  {
    this.appSec = appSec;
  }

  /**
   * Setter.
   * 
   * @param connectTarget the connectTarget to set
   */
  public void setConnectTarget(String connectTarget)
  {
    this.connectTarget = connectTarget;
  }

  /**
   * Getter.
   * 
   * @return the connectTarget
   */
  public String getConnectTarget()
  {
    return this.connectTarget;
  }

  /**
   * Die appId anwendungsspezifisch
   */
  @Attribute(
  name = "app_id"
  )
  private String appId;

  /**
   * Die appSec anwendungsspezifisch
   */
  @Attribute(
  name = "app_sec"
  )
  private String appSec;

  /**
   * Die connectTarget anwendungsspezifisch
   */
  @Attribute(
  name = "connect_target"
  )
  private String connectTarget;

  /**
   * Hashes all twelve attribute fields in a fixed order, with a null field counting as 0. A field
   * added to the class must go both here and into equals, so that equal objects keep equal hashes.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((this.connectStrategy == null) ? 0 : this.connectStrategy.hashCode());
    result = prime * result + ((this.logindataEditing == null) ? 0 : this.logindataEditing.hashCode());
    result = prime * result + ((this.myAccountStrategy == null) ? 0 : this.myAccountStrategy.hashCode());
    result = prime * result + ((this.myAccountTarget == null) ? 0 : this.myAccountTarget.hashCode());
    result = prime * result + ((this.passwordStrategy == null) ? 0 : this.passwordStrategy.hashCode());
    result = prime * result + ((this.passwordTarget == null) ? 0 : this.passwordTarget.hashCode());
    result = prime * result + ((this.showAgbCheckbox == null) ? 0 : this.showAgbCheckbox.hashCode());
    result = prime * result + ((this.userinsertStrategy == null) ? 0 : this.userinsertStrategy.hashCode());
    result = prime * result + ((this.userinsertTarget == null) ? 0 : this.userinsertTarget.hashCode());
    result = prime * result + ((this.connectTarget == null) ? 0 : this.connectTarget.hashCode());
    result = prime * result + ((this.appId == null) ? 0 : this.appId.hashCode());
    result = prime * result + ((this.appSec == null) ? 0 : this.appSec.hashCode());
    return result;
  }

  /**
   * Two instances are equal only when every one of the twelve fields matches, where null matches
   * only null.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    // Uses getClass rather than instanceof, so an instance of a subclass is never equal to an
    // instance of this class.
    if (getClass() != obj.getClass())
    {
      return false;
    }
    // The cast cannot fail after the class check above.
    ClientStrategyException other = (ClientStrategyException) obj;
    if (this.connectStrategy == null)
    {
      if (other.connectStrategy != null)
      {
        return false;
      }
    }
    else if (!this.connectStrategy.equals(other.connectStrategy))
    {
      return false;
    }
    if (this.logindataEditing == null)
    {
      if (other.logindataEditing != null)
      {
        return false;
      }
    }
    else if (!this.logindataEditing.equals(other.logindataEditing))
    {
      return false;
    }
    if (this.myAccountStrategy == null)
    {
      if (other.myAccountStrategy != null)
      {
        return false;
      }
    }
    else if (!this.myAccountStrategy.equals(other.myAccountStrategy))
    {
      return false;
    }
    if (this.myAccountTarget == null)
    {
      if (other.myAccountTarget != null)
      {
        return false;
      }
    }
    else if (!this.myAccountTarget.equals(other.myAccountTarget))
    {
      return false;
    }
    if (this.passwordStrategy == null)
    {
      if (other.passwordStrategy != null)
      {
        return false;
      }
    }
    else if (!this.passwordStrategy.equals(other.passwordStrategy))
    {
      return false;
    }
    if (this.passwordTarget == null)
    {
      if (other.passwordTarget != null)
      {
        return false;
      }
    }
    else if (!this.passwordTarget.equals(other.passwordTarget))
    {
      return false;
    }
    if (this.showAgbCheckbox == null)
    {
      if (other.showAgbCheckbox != null)
      {
        return false;
      }
    }
    else if (!this.showAgbCheckbox.equals(other.showAgbCheckbox))
    {
      return false;
    }
    if (this.userinsertStrategy == null)
    {
      if (other.userinsertStrategy != null)
      {
        return false;
      }
    }
    else if (!this.userinsertStrategy.equals(other.userinsertStrategy))
    {
      return false;
    }
    if (this.userinsertTarget == null)
    {
      if (other.userinsertTarget != null)
      {
        return false;
      }
    }
    else if (!this.userinsertTarget.equals(other.userinsertTarget))
    {
      return false;
    }
    if (this.connectTarget == null)
    {
      if (other.connectTarget != null)
      {
        return false;
      }
    }
    else if (!this.connectTarget.equals(other.connectTarget))
    {
      return false;
    }
    if (this.appId == null)
    {
      if (other.appId != null)
      {
        return false;
      }
    }
    else if (!this.appId.equals(other.appId))
    {
      return false;
    }
    if (this.appSec == null)
    {
      if (other.appSec != null)
      {
        return false;
      }
    }
    else if (!this.appSec.equals(other.appSec))
    {
      return false;
    }
    // Reached only when all twelve fields matched.
    return true;
  }

}
