CREATE TABLE tags (
  id uuid,
  organization_id integer,
  name text
);

CREATE TABLE tagged_cluster_resources (
  cluster_id uuid,
  resource_name text,
  tag_id uuid
);
