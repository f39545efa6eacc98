package statediagram.analysis.loops;

import java.util.ArrayList;

import statediagram.model.Transition;

/**
 * A set of loops, each loop being a list of transitions.
 */
public class LoopSet 
{
    /** disjoint list of loops sets */
    ArrayList<ArrayList<Transition>> loops = new ArrayList<>();
    
    /**
     * Construcor
     * @param t Transition to add
     */
    public LoopSet(final Transition t) {
        // This creates a set holding one loop made of the single transition.
        this.addSingle(t);
    }

    /**
     * Constructor
     * @param t loop to add
     */
    public LoopSet(final ArrayList<Transition> t) {    
        // The list passed in is stored as it is, not copied.
        this.loops.add(t);
    }

    /** Constructor */
    public LoopSet() 
    {
    	//Empty constructor
    }

    /**
     * toString
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() 
    {
        final StringBuffer sb = new StringBuffer();
        sb.append(loops);
        return sb.toString();
    }

    /**
     * Constuctor
     */
    public LoopSet(final LoopSet s) 
    {
        //Make a (deep) clone of the loop set vector data field
        for (int i = 0; i < s.loops.size(); i++) 
        {
            // The transition lists are copied, but the Transition objects themselves are shared.
            final ArrayList<Transition> newg = new ArrayList<Transition>(s.loops.get(i));
            this.loops.add(newg);
        }
    }
    
    public ArrayList<ArrayList<Transition>> getLoops() {
        return this.loops;
    }

    /**
     * Method addSingle
     * @param t transition forming a new loop
     */
    public void addSingle(final Transition t) {
        final ArrayList<Transition> g = new ArrayList<Transition>();
        g.add(t);
        loops.add(g);
    }

    /**
     * @param s set whose loops are appended
     */
    public LoopSet append(final LoopSet s) {
        // The lists are shared with s, not copied, so later changes through either set affect
        // both.
        loops.addAll(s.loops);    
        return this;
    }

    /**
     * Method concat
     * @param s set whose loops are appended to each loop of this set
     * @return this set
     */
    public LoopSet concat(final LoopSet s) {
        final boolean isEmpty = loops.isEmpty();
        final boolean isEmpty1 = s.loops.isEmpty();
        // If either set is empty, the result is empty, which works like multiplying by zero.
        if ((!isEmpty) && (!isEmpty1)) {
            final ArrayList<ArrayList<Transition>> result = new ArrayList<>();
            ArrayList<Transition> g;
            for (int i = 0; i < this.loops.size(); i++) 
            {
                g = this.loops.get(i);
                // When s holds several loops, each of them is appended to a copy of this loop,
                // producing one list per pair.
                if (s.loops.size() != 1) {
                    System.out.println("Problem " + s.loops);
                    System.out.println("Problem " + this.loops);
                    System.out.println("");
                }
                for (int j = 0; j < s.loops.size(); j++) 
                {
                    final ArrayList<Transition> h = s.loops.get(j);
                    final ArrayList<Transition> gh = new ArrayList<Transition>(g);
                    gh.addAll(h);
                    result.add(gh);
                }
            }
            loops.clear();
            loops.addAll(result);
        } else {
            loops.clear();
        }

        return this;
    }
}
