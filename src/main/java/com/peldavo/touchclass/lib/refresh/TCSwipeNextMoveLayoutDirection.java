/*
 * Maps integer codes 0, 1 and 2 to TOP, BOTTOM and BOTH; getFromInt returns BOTH for any other
 * code.
 */
package com.peldavo.touchclass.lib.refresh;

public enum TCSwipeNextMoveLayoutDirection
{
   TOP(0), BOTTOM(1), BOTH(2);

   private int mValue;

   TCSwipeNextMoveLayoutDirection( int value ) {
      mValue = value;
   }

   public static TCSwipeNextMoveLayoutDirection getFromInt( int value )
   {
      for( TCSwipeNextMoveLayoutDirection type : values() )
      {
         if( type.mValue == value )
         {
            return type;
         }
      }

      return BOTH;
   }
}
