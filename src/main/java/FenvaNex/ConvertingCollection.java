package FenvaNex;

import java.util.Collection;
import java.util.Iterator;

/** 
 * A partial implementation of Collection that wraps an inner collection.
 * 
 *
 * @param <OUT_T> The type of the elements of the outer Collection
 * @param <IN_T> The type of the elements of the inner Collection to be wrapped
 */
abstract class ConvertingCollection <OUT_T, IN_T> implements Collection<OUT_T>
{
    
    /// <summary>
    /// Wraps an inner element to be returned outwardly from the ConvertingCollection.
    /// </summary>
    /// <param name="element">The element to wrap.</param>
    /// <returns>The outer element.</returns>
    protected abstract OUT_T wrapElement(IN_T element);
    
    /// <summary>
    /// Unwraps an outer element to be inserted into the backing collection.
    /// </summary>
    /// <param name="outer">The outer element.</param>
    /// <returns>The inner element.</returns>
    protected abstract IN_T unwrapElement(OUT_T outer);

    /// <summary>
    /// Wraps an inner element, or returns null if the inner element is null.
    /// </summary>
    /// <param name="element">The inner element, or null.</param>
    /// <returns>The outer element, or null.</returns>
    protected final OUT_T wrapNullable(IN_T element)
    {
        return element == null ? null :  wrapElement(element);
    }

    /// <summary>
    /// Unwraps an outer element, or returns null if the outer element is null.
    /// </summary>
    /// <param name="outer">The outer element, or null.</param>
    /// <returns>The inner element, or null.</returns>
    protected final IN_T unwrapNullable(OUT_T outer)
    {
    	return outer == null ? null : unwrapElement(outer);
    }
    
    private Collection backing = null;
    
    protected boolean readOnly = false;
    
    /// Creates a new ConvertingCollection wrapping the collection backingIn.
    ///
    /// <param name='backingIn'>The collection to wrap.</param>
    public ConvertingCollection(Collection backingIn, boolean readOnly)
    {
		this.backing = backingIn;		
    	this.readOnly = readOnly;
    }

    public boolean add(OUT_T item)
    {
        if (readOnly)
        	throw new UnsupportedOperationException("Operation prohibited: list is read-only.");

        return backing.add(unwrapNullable(item));
    }

    public boolean addAll(Collection<? extends OUT_T> items)
    {
    	throw new RuntimeException("AddAll is not yet implemented.");
    }

    public void clear()
    {
        if (readOnly)
        	throw new UnsupportedOperationException("Operation prohibited: list is read-only.");

        backing.clear();
    }

    public boolean contains(Object obj)
    {
    	return backing.contains(unwrapNullable((OUT_T)obj));
    }

    public boolean containsAll(Collection objs)
    {
        for (Iterator iter = objs.iterator(); iter.hasNext(); )
        	if (!contains(iter.next()))
        		return false;
        
        return true;
    }
    
    public boolean isEmpty() { return backing.isEmpty(); }

    public Iterator<OUT_T> iterator() 
    {
        return new ConvertingIterator<OUT_T, IN_T>(backing.iterator(), readOnly)
        {
        	@SuppressWarnings("synthetic-access")
            @Override
			public OUT_T convert(IN_T element)
            {
                return ConvertingCollection.this.wrapElement(element);
            }
        };
    }

    public Object[] toArray()
    {
    	return toArray(new Object[size()]);
    }

	public <T> T[] toArray(T[] array) 
	{
		if( array.length < size() )
        	array = (T[])java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), size());
        Iterator iter = iterator();
        
		int i = 0;
        while( iter.hasNext() )
        	array[ i++ ] = (T)iter.next();
        
        if( array.length > size() )
        	array[ size() ] = null;
        
        return array;
	}

    public boolean remove(Object obj)
    { 
        if (readOnly)
        	throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
        
        return backing.remove(unwrapNullable((OUT_T)obj));
    }

    public boolean removeAll(Collection objs)
    {
        if (readOnly)
        	throw new UnsupportedOperationException("Operation prohibited: list is read-only.");

        boolean foundOne = false;
        
        for (Iterator iter = objs.iterator(); iter.hasNext(); )
        	if (remove(iter.next()) )
        		foundOne = true;
        
        return foundOne;
    }
    
    public boolean retainAll(Collection objs)
    {
        if (readOnly)
        	throw new UnsupportedOperationException("Operation prohibited: list is read-only.");

        boolean foundOne = false;

        for (Iterator<OUT_T> iter = iterator(); iter.hasNext(); )
        {
        	OUT_T item = iter.next();
        	if (!objs.contains(item) )
        	{
        		iter.remove();
        		foundOne = true;
        	}
        			
        }
        
        return foundOne;
    }

    public int size()
    {
    	return backing.size();
    }

}
