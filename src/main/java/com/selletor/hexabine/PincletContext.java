package com.selletor.hexabine;

import java.util.Vector;

/*
 * PincletContext gives a Pinclet its context information.
 *
 * Arguments given after the class name in the start command are
 * available by calling getArgument.
 * With the arguments "foo bar baz qux",
 * getArgument(0) returns "foo",  getArgument(3) returns "qux",  
 * and getArgument(4) throws ArrayIndexOutOfBoundsException.
 */
public class PincletContext {
    private Vector arg;

    void setArgument(Vector av) {
	// Copies the vector so later changes by the caller do not alter this context.
	arg = (Vector) av.clone();
    }

    /**
     *
     * @throws ArrayIndexOutOfBoundsException if index is out of range of the arguments.
     */
    public String getArgument(int index)
	throws ArrayIndexOutOfBoundsException {
	return (String)arg.elementAt(index);
    }
}
