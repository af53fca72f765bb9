/*
 * Kinds of portal book, each bound to one request path constant from Constants.
 */
package com.raldaro.wcf.portal;

public enum BookType {
    /*
     * Main portal application.
     */
    main(Constants.PAGE_PATH), /*
                                * Remote portal application.
                                */
    remote(Constants.REMOTE_PATH), /*
                                    * Console Mode
                                    */
    console(Constants.NOC_PATH), /*
                                  * Adapter Portlet
                                  */
    adapter(Constants.ADAPTER_PATH), /*
                                      * Help
                                      */
    help(Constants.PAGE_PATH);

    private final String path;

    BookType(final String path) {
        this.path = path;
    }

    /**
     * The main and help kinds both return "/page", so path() alone cannot tell those two apart;
     * remote gives "/remote", console "/noc" and adapter "/adapter".
     */
    public String path() {
        return this.path;
    }
}
