package org.mirebex.http.server.task.helper;

import org.mirebex.http.utils.MSHttpHeader;
import org.mirebex.storage.Storage;
import org.mirebex.storage.helper.ReqProfile;
import org.simpleframework.http.Request;

public class PageStruct {
    public int iprows, ipagen, npages, from;
    public String search;

    public PageStruct(int iprows, int ipagen, int npages, String search) {
        this.iprows = iprows;
        this.ipagen = ipagen;
        this.npages = npages;
        this.search = search;
        this.from = (ipagen - 1) * iprows;
    }

    /**
     * Builds the paging data (rows per page, page number, page count, search) from the request
     * and sets the search condition on the request profile
     * @param request
     * @param sto
     * @param rp
     * @return the paging data
     */
    public static PageStruct getPage(Request request, Storage sto, ReqProfile rp) {
        int iprows = MSHttpHeader.getNotNullInt(request.getParameter("prows"), 50, 5, 100),
                ipagen = MSHttpHeader.getNotNullInt(request.getParameter("pagen"), 1, 1, 100000),
                npages = Math.round((float) sto.countRec(rp) / iprows + 0.49f);
        String search = MSHttpHeader.getNotNullPar(request.getParameter("search"));
        rp.where = MSHttpHeader.buildWhere(search);
        return new PageStruct(iprows, ipagen, npages, search);
    }
}
