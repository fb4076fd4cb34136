/*
 * Builds a Restlet Reference whose query string encodes a Query: the distinct flag, group-by,
 * paging range, orderings, field filters, and expand and select lists. Option parameters are named
 * by Query.Option, and filters by the field name plus an operator suffix. setQuery only appends,
 * in that fixed order, so calling it twice repeats the parameters.
 */
package com.cydenex.datastore.metadata;

import com.cydenex.datastore.schema.Query;

import java.util.List;
import java.util.Map;

import org.restlet.data.Reference;

public class StoreReference extends Reference
{
  public StoreReference(String baseUri)
  {
    this(new Reference(baseUri));
  }

  public StoreReference(Reference baseRef)
  {
    this(baseRef, null);
  }

  /**
   * With a null uriReference the new reference points at the base reference itself.
   */
  public StoreReference(Reference baseRef, String uriReference)
  {
    super(baseRef, uriReference);
  }

  public void setQuery(Query query)
  {
    if (query != null)
    {
      if (query.isResultDistinct())
      {
        addQueryParameter(Query.Option.DISTINCT.toString(),
            Boolean.TRUE.toString());
      }

      if (query.getGroupBy() != null)
      {
        addQueryParameter(Query.Option.GROUPBY.toString(), query.getGroupBy());
      }

      // The range map is read without a null check; its low key becomes SKIP and its high key
      // becomes TOP.
      Map<String, Long> range = query.getRange();

      Long offset = range.get("low");

      if (offset != null)
      {
        addQueryParameter(Query.Option.SKIP.toString(), offset.toString());
      }

      Long limit = range.get("high");

      if (limit != null)
      {
        addQueryParameter(Query.Option.TOP.toString(), limit.toString());
      }
      else if (offset != null)
      {
        addQueryParameter(Query.Option.TOP.toString(), (Long.valueOf(Long.MAX_VALUE)).toString());
      }

      Map<String, String> orderings = query.getOrderings();

      if (orderings != null)
      {
        for (String columnName : orderings.keySet())
        {
          // Each ordering adds its own ORDERBY parameter of the form column space direction, in
          // the map's iteration order.
          addQueryParameter(Query.Option.ORDERBY.toString(), columnName + " " + orderings.get(columnName));
        }
      }

      Map<String, Map<String, ?>> arguments = query.getArguments();

      if (arguments != null)
      {
        for (String fieldName : arguments.keySet())
        {
          Map<String,?> operations = arguments.get(fieldName);

          for (String operation : operations.keySet())
          {
            Query.Operator operator = Query.Operator.fromString(operation);
            Object value = operations.get(operation); 

            // NOP operators and null values add nothing; any other pair becomes a parameter named
            // by the field with the operator's URL suffix.
            if (operator != Query.Operator.NOP && value != null)
            {
              addQueryParameter(fieldName + operator.getOperatorForURL(), Query.getArgumentValue(value));
            }
          }
        }
      }

      List<String> expandFields = query.getExpandingFieldPaths();

      if (expandFields != null && !expandFields.isEmpty())
      {
        // The expand and select lists are only sent when they are non-empty, each as one parameter
        // produced by Query.getArgumentValue.
        addQueryParameter(Query.Option.EXPAND.toString(), Query.getArgumentValue(expandFields));
      }

      List<String> selectFields = query.getSelectFieldPaths();

      if (selectFields != null && !selectFields.isEmpty())
      {
        addQueryParameter(Query.Option.SELECT.toString(), Query.getArgumentValue(selectFields));
      }
    }
  }
}
