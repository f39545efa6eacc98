package statediagram.eventcodes;

import java.util.ArrayList;
import java.util.Iterator;

/** This class holds the binary coded values of all events
 * in a state machine. The number of events are given by
 * numCodes, and the Haming distance, which is the minimum number of
 * differing bits between any two codes, is given by distance.
 */
public class HammingCode implements Iterable<Integer>{

    private ArrayList<Integer> codes = new ArrayList<Integer>();

    /** @param numCodes is the number of events.  @param distance gives the minimum Hamming distance between the codes. */
    public HammingCode( int numCodes, int distance)  
    {
        // The first code is always 0 and later codes rise strictly, so codes stay sorted and
        // unique when distance is at least 1.
        generateCodes ( distance, numCodes );
    }

    /** Compute the Hamming distance between two integers x and y. */
    public int hammingDistance( int x, int y )
    {
        int d;
        int computedDistance=0;
        d = x^y; // XOR the two codes. Result is 1 where bits are different.
        // Loop stops at d<=0, so a pair whose XOR has the sign bit set counts as distance 0; codes
        // stay non-negative here because the search starts at 0 and only increments.
        while(d>0) { 
            // Example: x=5 (101), y=3 (011) gives d=6 (110), so the distance is 2.
            computedDistance += (d&1); // if rightmost bit ==1
            d = d >> 1; // shift
        }
        return computedDistance;
    }

    /** Return true if x has at least the given Hamming distance to all codes found so far. */
    private boolean isFarEnough ( int x, int distance )
    {
        
        // Linear scan over every accepted code, so generating n codes costs roughly n squared
        // distance checks per candidate.
        for (int i=0; i<codes.size(); i++) {
            if (hammingDistance(x,codes.get(i))<distance) return false;
        }
        return true; // all codes in codes ArrayList are okay
    }

    private void generateCodes( int distance, int numCodes)
    {
        int nextCode; // next code in sequence, which will check
        // against the found codes. 

        nextCode=0;
            
        // the first code will be zero.
        codes.add(0);
            
        // Greedy search: each candidate is the smallest value at or above the last accepted one
        // that is far enough from all. With distance 3 this yields 0, 7, 25, 30, ...; with
        // distance 1 it yields 0, 1, 2, ...
        for (int i=1; i<numCodes; i++) {
            // find the next code in sequence that satisfies hamming distance,
            // continuing from the previously found code
            while (isFarEnough(nextCode, distance)==false) nextCode++;
            codes.add(nextCode);
        }
    };

    @Override
    public Iterator<Integer> iterator(){
        return codes.iterator();
    }
    
    /** Return the value for the event of the indicate index.*/
    public int getCode(int index) throws Exception {
        // Negative indexes pass this check and reach ArrayList.get.
        if (index<=codes.size()-1) return codes.get(index);
        throw new Exception("Request hamming code with index out of bounds");
    }


    /** Number of codes generated.
     */
    public int size(){
        return codes.size();
    }



}
