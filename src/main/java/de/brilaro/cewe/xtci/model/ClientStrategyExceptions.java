/*
 * Holds the list of client_strategy_exception entries under a client_strategy_exceptions root, and
 * bases equality and hashing on that list alone.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

/**
 * Die Class ClientStrategyExceptions. Liste der Ausnahmen der Default-Strategie
 * 
 * 
 */
@Root(
name = "client_strategy_exceptions"
)
public class ClientStrategyExceptions implements Serializable
{
  /** Die Strategieexceptions */
  @ElementList(entry = "client_strategy_exception")
  private List<ClientStrategyException> clientStrategyExceptions;

  /**
   * Die getClientStrategyExceptions.
   * 
   * @return clientStrategyExceptions ClientStrategyExceptions
   */
  public List<ClientStrategyException> getClientStrategyExceptions()
  {
    // Returns the stored list itself, so changes the caller makes to it also change this object's
    // equals and hashCode results.
    return this.clientStrategyExceptions;
  }

  /**
   * Setzt die ClientStrategyExceptions.
   * 
   * @param clientStrategyExceptions ClientStrategyExceptions
   */
  public void setClientStrategyExceptions(List<ClientStrategyException> clientStrategyExceptions)
  {
    this.clientStrategyExceptions = clientStrategyExceptions;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // A null list gives 31 * 1 + 0 = 31; otherwise the result is 31 plus the list's own hash,
    // which keeps it consistent with equals.
    result =
        prime * result
            + ((this.clientStrategyExceptions == null) ? 0 : this.clientStrategyExceptions.hashCode());
    return result;
  }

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
    // Comparing exact classes means an instance of a subclass is never equal to this class.
    if (getClass() != obj.getClass())
    {
      return false;
    }
    ClientStrategyExceptions other = (ClientStrategyExceptions) obj;
    // Two null lists count as equal, but a null list and an empty list do not.
    if (this.clientStrategyExceptions == null)
    {
      if (other.clientStrategyExceptions != null)
      {
        return false;
      }
    }
    else if (!this.clientStrategyExceptions.equals(other.clientStrategyExceptions))
    {
      return false;
    }
    return true;
  }

}
