/*
 * Holds one item with the lambdas that draw it and handle its clicks; render and click pass the
 * stored item to them along with the view and action. Subclasses override match and getComparator.
 */
package com.ralrevio.virtualkeypad.views

import android.view.View

open class GridCell<T: Any> {
    @JvmOverloads
    constructor(item: T, renderer: (T, View, GridAdapter.Action, GridAdapter.Format)->Unit, clickHandler: (T, View, GridAdapter.Action)->Unit, type: CellID.Type = CellID.Type.UNSET) {
        construct(item, renderer, clickHandler, type)
    }

    /**
     * Leaves every lateinit field unset, so construct must run before render, click or state is
     * used, or they throw.
     */
    constructor()

    fun construct(item: T, renderer: (T, View, GridAdapter.Action, GridAdapter.Format)->Unit, clickHandler: (T, View, GridAdapter.Action)->Unit, type: CellID.Type) {
        this.item = item
        this.renderer = renderer
        this.clickHandler = clickHandler
        this.state = CellID(type, item)
    }

    protected lateinit var item: T
    protected lateinit var renderer: (T, View, GridAdapter.Action, GridAdapter.Format)->Unit
    protected lateinit var clickHandler: (T, View, GridAdapter.Action)->Unit
    lateinit var state: CellID
        protected set

    open fun match(term: String) = true
    fun render(v: View, m: GridAdapter.Action, f: GridAdapter.Format){
        renderer(this.item, v, m, f)
    }
    fun click(v: View, m: GridAdapter.Action){
        clickHandler(this.item, v, m)
    }
    open fun getComparator(): Any? = null

}
