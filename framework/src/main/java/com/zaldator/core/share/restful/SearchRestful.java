package com.zaldator.core.share.restful;

import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

/** The program's lookups at the REST root, as the screens run them ("search/searchData"). */
@Path("search")
public interface SearchRestful {

    /** The rows the search finds, as a table; the body is the StParameter as JSON. */
    @PUT
    @Path("searchData")
    Response wsSearchData(String param);
}
