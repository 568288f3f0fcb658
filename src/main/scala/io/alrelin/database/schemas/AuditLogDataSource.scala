/*
 * Pairs the migrated shared DataSource with the audit-log config; unlike the admin handle, it
 * carries no doobie transactor.
 */
package io.alrelin.database.schemas

import io.alrelin.config.AuditLogDBConfig
import io.alrelin.database.datasource.MigratedSharedDataSource
import zio.{URLayer, ZIO, ZLayer}
import javax.sql.DataSource

final case class AuditLogDataSource(dataSource: DataSource, auditLogDBConfig: AuditLogDBConfig) {}

object AuditLogDataSource {
  /**
   * Needs the migrated shared pool provided first; as a URLayer, building it cannot fail.
   */
  val layer: URLayer[MigratedSharedDataSource & AuditLogDBConfig, AuditLogDataSource] =
    ZLayer.fromZIO(
      for {
        auditLogDBConfig <- ZIO.service[AuditLogDBConfig]
        sharedDataSource <- ZIO.service[MigratedSharedDataSource]
      } yield AuditLogDataSource(sharedDataSource.datasource, auditLogDBConfig)
    )
}
