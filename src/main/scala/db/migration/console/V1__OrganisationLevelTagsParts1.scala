/*
 * Repoints the resource taggings of duplicated tags (same organisation and name) onto one kept tag
 * per group, as a Flyway migration. migrate reads every duplicated tag, loads the
 * tagged_cluster_resources rows for each group and passes them to the pure computeMigration, which
 * decides per (cluster, resource) what to delete and what to repoint. A delete batch then an
 * update batch run on the connection Flyway's Context supplies. Any failing step becomes a Failure
 * that migrate rethrows.
 */
package db.migration.console

import cats.implicits._
import org.flywaydb.core.api.migration.{BaseJavaMigration, Context}
import zio.prelude.Subtype
import zio.{Unsafe, ZIO}

import java.{util => ju}
import scala.collection.mutable.ListBuffer
import scala.collection.mutable
import scala.util.{Success, Try, Using}

/** Flyway Java migration that merges tags sharing the same organisation and name into a single tag. */
final class V1__OrganisationLevelTagsParts1 extends BaseJavaMigration {

  import V1__OrganisationLevelTagsParts1._

  /**
   * Returns every member of a group whose (organization_id, name) pair occurs more than once, and
   * no unique tag; there is no ORDER BY, so row order is the database's.
   */
  private val selectAllDuplicatedTags =
    """SELECT
      |  x.id as id,
      |  x.organization_id as organization_id,
      |  x.name as name
      |FROM tags as x
      |  INNER JOIN (
      |    SELECT t.organization_id, t.name
      |    FROM tags as t
      |    GROUP BY t.organization_id, t.name
      |    HAVING COUNT(*) > 1
      |  ) as y on y.organization_id = x.organization_id AND y.name = x.name
      |""".stripMargin.trim

  /**
   * Rows (A,1,"prod") and (B,1,"prod") give Map((1,"prod") → List(A, B)); each list has two or
   * more ids, in result order. Using closes the statement and turns SQL or UUID-parse exceptions
   * into a Failure.
   */
  private def fetchDuplicatedTags(context: Context): Try[Map[(OrganisationId, TagName), List[TagId]]] = {
    Using.apply(context.getConnection.createStatement()) { statement =>
      val tags = ListBuffer.empty[(TagId, OrganisationId, TagName)]
      val rows = statement.executeQuery(selectAllDuplicatedTags)
      while (rows.next()) {
        val tagId = TagId.wrap(ju.UUID.fromString(rows.getString("id")))
        val orgId = OrganisationId.wrap(rows.getInt("organization_id"))
        val name  = TagName.wrap(rows.getString("name"))
        tags += ((tagId, orgId, name))
      }
      tags
        .toList
        .groupMap(t => (t._2, t._3)) { t => t._1 }
    }
  }

  /**
   * All deletes go in one batch; each removes the rows matching all three columns.
   */
  private def removeDuplicates(context: Context)(duplicates: List[ToRemove]): Try[Unit] = {
    val deleteSql = "DELETE FROM tagged_cluster_resources WHERE cluster_id = uuid(?) AND resource_name = ? AND tag_id = uuid(?)"
    Using.apply(context.getConnection.prepareStatement(deleteSql)) { statement =>
      duplicates
        .foreach { remove =>
          statement.setString(1, remove.clusterId.toString)
          statement.setString(2, remove.resourceName)
          statement.setString(3, remove.tagId.toString)
          statement.addBatch()
        }
      statement.executeBatch()
    }
  }

  /**
   * Each WHERE picks a row by its current (cluster, resource, tag) and SET writes tagIdToKeep;
   * entries from every ToMigrate share one batch.
   */
  private def doMigrate(context: Context)(list: List[ToMigrate]): Try[Unit] = {
    val updateSql = "UPDATE tagged_cluster_resources SET tag_id = uuid(?) WHERE cluster_id = uuid(?) AND resource_name = ? AND tag_id = uuid(?)"
    Using.apply(context.getConnection.prepareStatement(updateSql)) { statement =>
      list
        .foreach { toMigrate =>
          toMigrate.taggedResources.foreach {
            case (clusterId, resourceName, tagId) =>
              statement.setString(1, toMigrate.tagIdToKeep.toString)
              statement.setString(2, clusterId.toString)
              statement.setString(3, resourceName)
              statement.setString(4, tagId.toString)
              statement.addBatch()
          }
        }
      statement.executeBatch()
    }
  }

  /**
   * traverse handles groups in order and stops at the first Failure. The group's first id in query
   * order becomes the tag to keep.
   */
  private def fetchTaggedResourcesToInspect(
    context: Context
  )(duplicatedTags: Map[(OrganisationId, TagName), List[TagId]]): Try[List[ToInspect]] = {
    duplicatedTags
      .toList
      .traverse { case (_, tagIds) =>
        // Each id is rendered with toString and single-quoted, so two ids give IN
        // ('<id1>','<id2>').
        val sql =
          s"""SELECT cluster_id, tag_id, resource_name
           |FROM tagged_cluster_resources
           |WHERE tag_id IN (${tagIds.map(id => s"'$id'").mkString(",")});
           |""".stripMargin
        debug("================== GET TAGGED RESOURCES: " + sql)
        Using.apply(context.getConnection.createStatement()) { statement =>
          val taggedResource = ListBuffer.empty[(ClusterId, TagId, ResourceName)]
          val rows           = statement.executeQuery(sql)
          while (rows.next()) {
            val clusterId    = ClusterId.wrap(ju.UUID.fromString(rows.getString("cluster_id")))
            val tagId        = TagId.wrap(ju.UUID.fromString(rows.getString("tag_id")))
            val resourceName = ResourceName.wrap(rows.getString("resource_name"))
            taggedResource += ((clusterId, tagId, resourceName))
          }
          // Rows (c1,A,r1), (c1,B,r1), (c2,B,r2) give (c1,r1) → List(A, B) and (c2,r2) → List(B).
          taggedResource
            .toList
            .groupMap { r => (r._1, r._3) } { r => r._2 }
        }
        .map { rs =>
          // could speed this up by moving it outside of the traverse and granularly match on the rs result
          ToInspect(tagIds.head, rs)
        }
      }
  }

  /**
   * Deletes precede updates, and a failed delete batch skips the updates; .get rethrows so Flyway
   * marks the migration failed.
   */
  override def migrate(context: Context): Unit = {
    debug("============= Start migration V1__OrganisationLevelTagsParts1 =============")
    fetchDuplicatedTags(context)
      .flatMap { duplicatedTags =>
        debug("============= duplicatedTags: " + duplicatedTags)
        if (duplicatedTags.isEmpty) {
          Success(())
        } else {
          for {
            toInspect           <- fetchTaggedResourcesToInspect(context)(duplicatedTags)
            _ = debug("============= toInspect: " + toInspect)
            (toMigrate, duplicates) = computeMigration(toInspect)
            _ = debug("============= toMigrate: " + toMigrate)
            _ = debug("============= duplicates: " + duplicates)
            _                   <- removeDuplicates(context)(duplicates)
            _                   <- doMigrate(context)(toMigrate)
          } yield ()
        }
      }
      .get
  }

  /**
   * msg is by-name and is built only when the ZIO effect runs synchronously on the default
   * runtime.
   */
  private def debug(msg: => String): Unit = {
    val _ = Unsafe.unsafe { implicit u =>
      zio.Runtime.default.unsafe.run(ZIO.logDebug(msg))
    }
  }
}

private[migration] object V1__OrganisationLevelTagsParts1 {

  /**
   * A tag id cannot be passed where a cluster id is expected, though both are UUIDs; wrap lifts
   * raw values.
   */
  object OrganisationId extends Subtype[Int]
  type OrganisationId = OrganisationId.Type

  object TagName extends Subtype[String]
  type TagName = TagName.Type

  object TagId extends Subtype[ju.UUID]
  type TagId = TagId.Type

  object ClusterId extends Subtype[ju.UUID]
  type ClusterId = ClusterId.Type

  object ResourceName extends Subtype[String]
  type ResourceName = ResourceName.Type

  /**
   * With keep A: (c1,r1) → [A,B] removes B; (c2,r2) → [B] repoints B; (c3,r3) → [B,C] repoints B
   * and removes C; (c4,r4) → [A] does nothing.
   */
  def computeMigration(toInspect: List[ToInspect]): (List[ToMigrate], List[ToRemove]) = {
    val toMigrate = mutable.Map.empty[TagId, ListBuffer[(ClusterId, ResourceName, TagId)]]
    val duplicates = ListBuffer.empty[ToRemove]
    def addToMigrate(tagIdToKeep: TagId, clusterId: ClusterId, resourceName: ResourceName, tagId: TagId): Unit = {
      val acc = toMigrate.getOrElse(tagIdToKeep, ListBuffer.empty[(ClusterId, ResourceName, TagId)])
      acc += ((clusterId, resourceName, tagId))
      // The write-back stores a buffer that getOrElse freshly created.
      toMigrate(tagIdToKeep) = acc
    }
    toInspect.foreach { inspect =>
      inspect.taggedResources.foreach {
        case ((clusterId, resourceName), tagIds) =>
          tagIds match {
            // groupMap never yields empty lists; this keeps the match total.
            case Nil                                          => ()
            // only resource under tag to keep => nothing to do
            case tagId :: Nil if tagId == inspect.tagIdToKeep => ()
            // only resource under other tag => need to migrate
            case tagId :: Nil                                 => addToMigrate(inspect.tagIdToKeep, clusterId, resourceName, tagId)
            // multiple resources and one is tag to keep => delete others
            case ids if ids.contains(inspect.tagIdToKeep) => duplicates ++= ids.filter(_ != inspect.tagIdToKeep).map(t => ToRemove(clusterId, resourceName, t))
            // multiple resources and none is tag to keep => migrate first and delete others
            case ids                                          =>
              // Only the head is repointed, so one row under the kept tag remains for the
              // resource.
              addToMigrate(inspect.tagIdToKeep, clusterId, resourceName, ids.head)
              duplicates ++= ids.tail.map { t => ToRemove(clusterId, resourceName, t) }
          }
      }
    }
    val dataToMigrate = ListBuffer.empty[ToMigrate]
    // Output follows mutable.Map iteration order, not input order.
    toMigrate
      .foreach { case (tagIdToKeep, acc) =>
        dataToMigrate += ToMigrate(tagIdToKeep, acc.toList)
      }
    (dataToMigrate.toList, duplicates.toList)
  }
}

/**
 * The kept tag plus, per (cluster, resource), the group's tags found on it.
 */
final private[migration] case class ToInspect(
  tagIdToKeep: V1__OrganisationLevelTagsParts1.TagId,
  taggedResources: Map[(V1__OrganisationLevelTagsParts1.ClusterId, V1__OrganisationLevelTagsParts1.ResourceName), List[V1__OrganisationLevelTagsParts1.TagId]],
)

/**
 * Rows as (cluster, resource, current tag) to repoint.
 */
final private[migration] case class ToMigrate(
  tagIdToKeep: V1__OrganisationLevelTagsParts1.TagId,
  taggedResources: List[(V1__OrganisationLevelTagsParts1.ClusterId, V1__OrganisationLevelTagsParts1.ResourceName, V1__OrganisationLevelTagsParts1.TagId)],
)

/**
 * Identifies the row to delete by all three columns.
 */
final private[migration] case class ToRemove(
  clusterId: V1__OrganisationLevelTagsParts1.ClusterId,
  resourceName: V1__OrganisationLevelTagsParts1.ResourceName,
  tagId: V1__OrganisationLevelTagsParts1.TagId,
)
