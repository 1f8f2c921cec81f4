// Stand-in for Adobe ColdFusion's own coldfusion.runtime.QueryVector, which Lucee lacks: a
// com.allaire.cfx.Query over a real Lucee query, so that Excel2Query.Fill(QueryVector) and
// Query2Excel.fillFrom(QueryVector) can be called from a page.
package coldfusion.runtime;

import lucee.loader.engine.CFMLEngineFactory;
import lucee.runtime.cfx.QueryWrap;

public class QueryVector extends QueryWrap {

	public QueryVector(String name, String[] columns) {
		super(CFMLEngineFactory.getInstance().getCreationUtil().createQuery(columns, 0, name), name);
	}
}
