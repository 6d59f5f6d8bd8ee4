package FenvaNex;

import java.util.Iterator;

/// <summary>
/// A partial implementation of Iterator that wraps an
/// inner iterator.
/// </summary>
/// <typeparam name='OUT_T'>The type of the elements of the outer Collection</typeparam>
/// <typeparam name='IN_T'>The type of the elements of the inner Collection to be wrapped</typeparam>
abstract class ConvertingIterator <OUT_T, IN_T> implements Iterator<OUT_T>
{
    /// <summary>
    /// Converts an inner element to be returned outwardly from the ConvertingIterator.
    /// </summary>
    /// <param name="element">The element to convert.</param>
    /// <returns>The outer element.</returns>
    protected abstract OUT_T convert(IN_T element);

    /// <summary>
    /// Converts an inner element, or returns null if the inner element is null.
    /// </summary>
    /// <param name="element">The inner element, or null.</param>
    /// <returns>The outer element, or null.</returns>
    protected final OUT_T convertNullable(IN_T element)
    {
        return element == null? null: convert(element);
    }
    
    /// <summary>Creates a new ConvertingIterator wrapping backingIn.</summary>
    public ConvertingIterator(Iterator backingIn, boolean readOnly)
    {
    	this.backing = backingIn;
    	this.readOnly = readOnly;
    }

	@SuppressWarnings("unchecked")	
	public OUT_T next()
    {
        return convertNullable((IN_T)backing.next());
    }

    public void remove()
    {
        if (readOnly)
        	throw new UnsupportedOperationException("Operation prohibited: collection is read-only.");
        else
        	backing.remove();
    }

    public boolean hasNext()
    {
    	return backing.hasNext();
    }
    
    private Iterator backing = null;
	protected boolean readOnly = false;

}
