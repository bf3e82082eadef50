/*
 * A task priority as the server lists it: a numeric id and a shown title.
 */
package android.gpswox.com.gpswoxclientv3.models.tasks

class TaskStatus(val id: Int, val title: String)
