/*
 * LargeTable: the grid of a long list. The client tells the server its layout (setLayoutParameters: how many rows it
 * keeps, which columns it shows) whenever the columns or the row count come, and the server then sends those rows.
 */
Forge.define('LargeTable', {
    /** How many rows the client keeps; a quarter of them count as visible. */
    cachedRowCount: 100,
    setData: function (data) {
        Forge.classes.Grid.prototype.setData.call(this, data);
        if ((data.columnSizing || data.rowCount !== undefined) && this.state.headers) {
            this.action('setLayoutParameters', { cachedRowCount: this.cachedRowCount, firstVisibleColumn: 0,
                lastVisibleColumn: Math.max(0, this.leafs().length - 1) });
        }
    }
}, 'Grid');
