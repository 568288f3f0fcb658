/*
 * Builds the ZIO layer that supplies MigratedSharedDataSource. It reads the shared data source and
 * eight per-schema database configs from the environment, runs ConsoleFlyway.migrateAll over all
 * of them, and only then wraps the shared data source, its config and its doobie transactor.
 * Because the wrapped value is produced after the migration step, it cannot exist until migration
 * has completed.
 */
package io.alrelin.database.datasource

import io.alrelin.config._
import io.alrelin.database.migration.ConsoleFlyway
import zio._

/** This helps to have this class as a dependency: any bit of code requiring this MigratedSharedDataSource provide
  * will get guarantee that the migration have been done.
  */
case class MigratedSharedDataSource(datasource: javax.sql.DataSource, dbConfig: SharedDBConfig, doobieTransactor: doobie.Transactor[Task])

object MigratedSharedDataSource {

  val layer: URLayer[
    SharedDataSource
      with AdminDBConfig
      with AuditLogDBConfig
      with ConsoleDBConfig
      with DatamaskingDBConfig
      with GovernanceMetadataDbConfig
      with MonitoringDbConfig
      with PermissionsDBConfig
      with TaasDbConfig,
    MigratedSharedDataSource
  ] =
    // The migration runs while this layer is being built, before any dependant receives the value.
    ZLayer.fromZIO(for {
      shared <- ZIO.service[SharedDataSource]
      admin <- ZIO.service[AdminDBConfig]
      audit <- ZIO.service[AuditLogDBConfig]
      console <- ZIO.service[ConsoleDBConfig]
      datamasking <- ZIO.service[DatamaskingDBConfig]
      governance <- ZIO.service[GovernanceMetadataDbConfig]
      monitoring <- ZIO.service[MonitoringDbConfig]
      permissions <- ZIO.service[PermissionsDBConfig]
      taas <- ZIO.service[TaasDbConfig]

      // orDie turns a migration failure into a defect, so building the layer fails and dependants
      // never start rather than receiving an error value.
      _ <- ConsoleFlyway
        .migrateAll(
          sharedDataSource = shared,
          adminDBConfig = admin,
          auditLogDBConfig = audit,
          consoleDBConfig = console,
          datamaskingDBConfig = datamasking,
          governanceMetadataDbConfig = governance,
          monitoringDbConfig = monitoring,
          permissionsDBConfig = permissions,
          taasDbConfig = taas
        )
        .orDie
    } yield MigratedSharedDataSource(shared.datasource, shared.dbConfig, shared.doobieTransactor))
}
