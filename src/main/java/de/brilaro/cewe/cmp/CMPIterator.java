/*
 * Data-source Iterator over DTO values whose four methods each return null rather than a Result,
 * so a caller gets a null reference from every call.
 */
package de.brilaro.cewe.cmp;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.Iterator;

public class CMPIterator implements Iterator<DTO>
{
   @Override
   public Result<DTO, DSErr> getCurrent()
   {
      return null;
   }

   @Override
   public Result<Long, DSErr> getSizeHint()
   {
      return null;
   }

   @Override
   public Result<Long, DSErr> move(long howMuch)
   {
      return null;
   }

   @Override
   public Result<Iterator<DTO>, DSErr> revalidate()
   {
      return null;
   }
}
