/*
 * Wraps an ICardinality estimator, forwards every call to it, and declares Serializable. merge
 * accepts only other wrappers: it unwraps them, merges their inner estimators through the wrapped
 * one, and wraps the result again, so a merged value can itself be merged later.
 */
package com.nokia.sai.stream.core.entity;

import com.clearspring.analytics.stream.cardinality.CardinalityMergeException;
import com.clearspring.analytics.stream.cardinality.ICardinality;

import java.io.IOException;
import java.io.Serializable;

public class DecoratorCardinality implements ICardinality,Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Not transient, so serializing the wrapper also serializes the inner estimator, which must
     * itself be serializable for that to succeed.
     */
    private ICardinality cardinality = null;
 
    public DecoratorCardinality(ICardinality cardinality) {
        this.cardinality = cardinality;
    }
     
    @Override
    public long cardinality() {
        return this.cardinality.cardinality();
    }
 
    @Override
    public byte[] getBytes() throws IOException {
        return this.cardinality.getBytes();
    }
 
    @SuppressWarnings("serial")
    @Override
    public ICardinality merge(ICardinality... others) throws CardinalityMergeException {
        ICardinality[] estimators = new ICardinality[others.length];
        for (int i = 0; i < others.length; i++) {
            ICardinality estimator = others[i];
            if (!(estimator instanceof DecoratorCardinality)) {
                throw new CardinalityMergeException("Cannot merge estimators of different class") {
                    private static final long serialVersionUID = 1L;};
            }
            estimators[i] = ((DecoratorCardinality)estimator).cardinality;
        }
        // The returned value is a new wrapper; this object and the arguments are not replaced by
        // it.
        return new DecoratorCardinality(this.cardinality.merge(estimators));
    }
 
    @Override
    public boolean offer(Object value) {
        return this.cardinality.offer(value);
    }
 
    @Override
    public boolean offerHashed(long hash) {
        return this.cardinality.offerHashed(hash);
    }
 
    @Override
    public boolean offerHashed(int hash) {
        return this.cardinality.offerHashed(hash);
    }
 
    @Override
    public int sizeof() {
        return this.cardinality.sizeof();
    }
    
    /**
     * Prints only the current estimate, not the estimator's state.
     */
    @Override
    public String toString() {
        return String.valueOf(this.cardinality.cardinality());
    }
}
