/*
 * Holds a square grid of loop sets addressed by row and column, sized once when it is built. One
 * constructor fills every cell with an empty set. The copy constructor stores a new LoopSet built
 * from each source cell, so replacing or growing a cell in one matrix leaves the other matrix
 * unchanged.
 */
package statediagram.analysis.loops;

/**
 * A matrix of state diagram loops.
 * 
 *
 */
public class LoopMatrix {

    private LoopSet cells[][] = null;

    /** @return size of matrix */
    public int size() {
        return this.cells.length;
    }

    /**
     * Initalize elements
     * @param matrixSize number of rows and columns
     */
    public LoopMatrix(final int matrixSize) {
        super();
        this.cells = new LoopSet[matrixSize][matrixSize];
        for (int i = 0; i < matrixSize; i++) {
            for (int j = 0; j < matrixSize; j++) {
                // Filling every cell means get never returns null on a matrix built this way.
                this.cells[i][j] = new LoopSet();
            }
        }
    }

    /** Constructor */
    public LoopMatrix(final LoopMatrix matrix) {
        super();
        final int matrixSize = matrix.size();

        this.cells = new LoopSet[matrixSize][matrixSize];
        for (int i = 0; i < matrixSize; i++) {
            for (int j = 0; j < matrixSize; j++) {
                this.set(i, j, new LoopSet(matrix.get(i, j)));
            }
        }
    }

    /**
     * set value in matrix 
     */
    public final void set(final int row, final int column, final LoopSet value) {
        // The grid is square, so its row count bounds both indexes; a negative index passes this
        // test and the array access throws instead.
        if ((row < this.cells.length) && (column < this.cells.length)) {
            this.cells[row][column] = value;
        } else {
            throw new IndexOutOfBoundsException("Try to set matrix element but index is out of range.");
        }
    }

    /**
     * Get value in matrix 
     */
    public final LoopSet get(final int row, final int column) {
        if ((row < this.cells.length) && (column < this.cells.length)) {
            return this.cells[row][column];
        } else {
            throw new IndexOutOfBoundsException("Try to read matrix element but index is out of range.");
        }
    }
} //LoopMatrix
