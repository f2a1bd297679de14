package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The Class ClientSessionRequest.
 */
@Root(
name = "dummy request"
)
public class ClientSessionRequest
{

  /**
   * Instantiates a new client session request.
   */
  public ClientSessionRequest()
  {
  }

  /** The ocsid. */
  @Element(
  order = 1
  )
  private InnerElementString ocsid;

  /**
   * getter/setter
   * 
   * @return the ocsid
   */
  public InnerElementString getOcsid()
  {
    // ocsid is the only element of this request. Its order = 1 puts it first in the document.
    return this.ocsid;
  }

  /**
   * setter
   * 
   * @param ocsid the ocsid to set
   */
  public void setOcsid(InnerElementString ocsid)
  {
    this.ocsid = ocsid;
  }

}
