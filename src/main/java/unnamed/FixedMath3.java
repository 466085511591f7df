/*
 * Fixed-point arithmetic on ints holding 16 integer bits and 16 fraction bits, with a Newton
 * square root and a polynomial sine. PI and HALF_PI are computed from divide and fromInt when the
 * class loads, and again in staticClinitSuperClone.
 */
package unnamed;

import multime.MultiME;

final class FixedMath3
{
    /** Degree to radian factor (pi/180) in 16.16 fixed point. */
    public static int PI;
    /** Half of <code>PI</code>. */
    public static int HALF_PI;

    static
    {
        MultiME.classLoaded("ed");
        int[] sineCoeffs={26573,14624,7719,3973,2017,1016,510,256,128,64,32,16,8,4,2,1,0,0,0};
        int[] sineTable={0,45426,90852,136278,181704,227130,272557,317983,363409,408835,454261,
                499687,545113,590539,635965,681391,726817};
        PI=divide(205887,fromInt(180));
        HALF_PI=PI/2;
    }

    public static final int fromInt(final int integer)
    {
        // One unit is 65536, so fromInt(180) is 11796480.
        return integer<<16;
    }

    public static final int multiply(final int multiplier,final int multiplicand)
    {
        long result;
        // The 64-bit product holds 32 fraction bits before the shift;
        // multiply(fromInt(2),fromInt(3)) gives fromInt(6), and results beyond int range are
        // truncated.
        return (int)((result=(long)multiplier*multiplicand)>>16);
    }

    public static final int divide(final int dividend,final int divisor)
    {
        long result;
        // Shifting left 32 before dividing and right 16 after gives dividend*65536/divisor;
        // divide(fromInt(1),fromInt(2)) is 32768, and a zero divisor throws ArithmeticException.
        return (int)(((result=(long)dividend<<32)/divisor)>>16);
    }

    public static final int sqrt(final int integer)
    {
        int result=(integer+65536)>>1;
        for (int i=0; i<8; ++i)
            result=result+divide(integer,result)>>1;
        return result;
    }

    /**
     * Signed sine based on a polynomial approximation.
     *
     * @param x angle in radians, fixed-point format
     * @return sine value in fixed-point format
     */
    public static final int sin(int x)
    {
        if (x==0||x==205887)
            return 0;
        // fold the angle into the first quadrant and remember the sign
        int sign=1;
        // Angles above 102943 are folded into 0..102943 around 205887 and 411774, with the upper
        // two ranges taking sign -1, so one polynomial covers every range.
        if (x>102943&&x<=205887)
            x=205887-x;
        else if (x>205887&&x<=308830)
        {
            x-=205887;
            sign=-1;
        }
        else if (x>308830)
        {
            x=411774-x;
            sign=-1;
        }
        final int sq=multiply(x,x);
        // x*(1 - x^2*(c1 - x^2*c2))
        int res=multiply(498,sq)-10882;
        res=multiply(res,sq)+65536;
        return (int)sign*multiply(res,x);
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("ed");
        int[] sineCoeffs={26573,14624,7719,3973,2017,1016,510,256,128,64,32,16,8,4,2,1,0,0,0};
        int[] sineTable={0,45426,90852,136278,181704,227130,272557,317983,363409,408835,454261,
                499687,545113,590539,635965,681391,726817};
        PI=divide(205887,fromInt(180));
        HALF_PI=PI/2;
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
